/*
 * Assembles the Stats view. An optional filter area sits in a height-capped scroll at the top.
 * Below it, a wrapping strip of toggle buttons picks one card from a CardLayout: Quick, Analytics,
 * What-If and, when supplied, AI Analysis. Each scroll's cap is an IntSupplier evaluated on every
 * preferred-size query. The caps read the current section and live component heights, so the
 * filter strip, tab strip and visible card share the panel's height as it resizes. The section
 * field is the single source for which tab is selected, which card shows and which height estimate
 * applies. The panel also relays trade-summary filter changes to registered listeners in order.
 */
package com.calnera.bookmap.pipper.analytics.chart;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.IntSupplier;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JToggleButton;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import com.calnera.bookmap.pipper.journal2.PanelFactory;
import com.calnera.bookmap.pipper.ui.HtmlLabels;
import com.calnera.bookmap.pipper.ui.HtmlWrap;

public final class StatsPanel extends JPanel {
    public enum Section {
        QUICK,
        ANALYTICS,
        WHAT_IF,
        AI_ANALYSIS;
    }

    /**
     * Titles are indexed by Section ordinal. The tab buttons, card names and getSectionTitle all
     * rely on this order.
     */
    private static final String[] allSectionTitles = {
            "Quick Overview", "Analytics Overview", "What-If Lab", "AI Analysis"};
    public static final String pinnedHeaderKey = "stats.whatIf.pinnedHeader";
    public static final String pinnedFooterKey = "stats.whatIf.pinnedFooter";
    public static final String headerHeightCapKey = "stats.whatIf.headerHeightCap";

    /**
     * Three entries when no AI content is given, four otherwise. Its length bounds which sections
     * can be activated.
     */
    private final JToggleButton[] tabButtons;
    private final JPanel cardPanel = new JPanel(new CardLayout());
    private final Runnable onSectionChange;
    private Section section = Section.QUICK;
    private JComponent filterContent;
    private JPanel filterPanel;
    private JPanel tabBar;
    private JComponent whatIfContent;
    private JComponent whatIfPinnedHeader;
    private JComponent whatIfPinnedFooter;
    private JScrollPane filtersScroll;
    private JScrollPane sectionsScroll;
    private final List<BiConsumer<TradeStatistics2.TradeSummary, TradeStatistics2.FeeBasis>> filterListeners = new ArrayList<>();
    /**
     * Always the What-If scroll pane itself, even when the visible card is the pinned container
     * that wraps it. The height helpers cast it to JScrollPane.
     */
    private JComponent whatIfScroll;

    public StatsPanel(int baseFontSize, JComponent filterContent, JComponent quickContent,
                      JComponent[] analyticsContent, JComponent whatIfContent,
                      JComponent analyticsScopeNote, Runnable onSectionChange,
                      Color bg, Color noteColor) {
        this(baseFontSize, filterContent, quickContent, analyticsContent, whatIfContent,
                analyticsScopeNote, onSectionChange, bg, noteColor, null);
    }

    public StatsPanel(int baseFontSize, JComponent filterContent, JComponent quickContent,
                      JComponent[] analyticsContent, JComponent whatIfContent,
                      JComponent analyticsScopeNote, Runnable onSectionChange,
                      Color bg, Color noteColor, JComponent aiAnalysisContent) {
        super(new BorderLayout(0, 6));
        // Leaving out the last title drops the AI tab. activateSection then rejects AI_ANALYSIS
        // because its ordinal equals the array length.
        this.tabButtons = new JToggleButton[aiAnalysisContent == null
                ? allSectionTitles.length - 1 : allSectionTitles.length];
        this.onSectionChange = onSectionChange;
        setName("statsInformationArchitecture");
        setBackground(bg);
        if (filterContent != null) {
            this.filterContent = filterContent;
            filterPanel = new JPanel(new BorderLayout(0, 3));
            filterPanel.setName("statsGlobalFilters");
            Theme filtersTheme = Theme.forBackground(bg);
            filterPanel.setBackground(filtersTheme.outline);
            filterPanel.add(filterContent, BorderLayout.CENTER);
            // The filter scroll's height is re-capped on every layout by getFilterMaxHeight.
            filtersScroll = wrapInCappedScroll(
                    buildSectionList(bg, filterPanel), "Stats filters", this::getFilterMaxHeight);
            add(filtersScroll, BorderLayout.NORTH);
        }

        tabBar = PanelFactory.createWrapPanel(bg, 4, 2);
        tabBar.setName("statsInnerTabs");
        tabBar.getAccessibleContext().setAccessibleName("Stats sections");
        ButtonGroup sectionChooser = new ButtonGroup();
        for (int index = 0; index < tabButtons.length; index++) {
            int tabIndex = index;
            tabButtons[index] = new JToggleButton(allSectionTitles[index]);
            tabButtons[index].getAccessibleContext()
                    .setAccessibleName(allSectionTitles[index] + " Stats section");
            // Tab clicks pass notify true, so onSectionChange fires when the user picks a
            // different tab.
            tabButtons[index].addActionListener(e -> activateSection(Section.values()[tabIndex], true));
            // The ButtonGroup makes selecting one tab deselect the others, so activateSection only
            // has to select the new one.
            sectionChooser.add(tabButtons[index]);
            tabBar.add(tabButtons[index]);
        }
        tabBar.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent componentEvent) {
                fitTabLabels();
                scrollTabIntoView();
            }
        });
        for (JToggleButton tabButton : tabButtons) {
            // A font change alters text width, so the titles are re-wrapped. This also fires when
            // the chip font is set further down.
            tabButton.addPropertyChangeListener("font", e -> fitTabLabels());
        }

        cardPanel.setName("statsInnerCards");
        cardPanel.setBackground(bg);
        // Each content component must be non-null and parentless, or construction fails with
        // IllegalArgumentException. Cards are added in Section order, so a card's index in
        // cardPanel matches its ordinal.
        cardPanel.add(wrapInScroll(requireFreshComponent(quickContent, "Quick Overview"), "Quick Overview"),
                Section.QUICK.name());
        // Copies the analytics items into an array one slot longer; the scope-note row fills the
        // last slot. For example, three items become four, with the row at index 3.
        JComponent[] analyticsItems = Arrays.copyOf(analyticsContent, analyticsContent.length + 1);
        JLabel analyticsScopeLabel = new JLabel(
                "Observed after exit — not simulated", SwingConstants.LEFT);
        analyticsScopeLabel.setName("observedAfterExitLabel");
        if (analyticsScopeLabel.getFont() != null) {
            analyticsScopeLabel.setFont(analyticsScopeLabel.getFont()
                    .deriveFont(Font.PLAIN, Math.max(13, baseFontSize)));
        }
        analyticsScopeLabel.setForeground(noteColor);
        analyticsScopeLabel.getAccessibleContext()
                .setAccessibleName("Observed after exit, not simulated");
        JPanel analyticsScopeRow = new JPanel(new BorderLayout(0, 3));
        analyticsScopeRow.setBackground(bg);
        analyticsScopeRow.add(analyticsScopeLabel, BorderLayout.NORTH);
        // The accessible name is set again after autoFit. The listener below restores it whenever
        // any later change replaces it with a different value.
        HtmlLabels.autoFit(analyticsScopeLabel);
        analyticsScopeLabel.getAccessibleContext()
                .setAccessibleName("Observed after exit, not simulated");
        analyticsScopeLabel.getAccessibleContext().addPropertyChangeListener(event -> {
            if ("AccessibleName".equals(event.getPropertyName())
                    && !"Observed after exit, not simulated".equals(
                    analyticsScopeLabel.getAccessibleContext().getAccessibleName())) {
                analyticsScopeLabel.getAccessibleContext()
                        .setAccessibleName("Observed after exit, not simulated");
            }
        });
        analyticsScopeRow.add(requireFreshComponent(analyticsScopeNote, "Observed after exit"),
                BorderLayout.CENTER);
        analyticsItems[analyticsContent.length] = analyticsScopeRow;
        cardPanel.add(wrapInScroll(buildSectionList(bg, analyticsItems), "Analytics Overview"),
                Section.ANALYTICS.name());
        // Pinned header and footer are passed in as client properties on the What-If content.
        // Values that are not JComponents are ignored.
        Object pinnedHeaderProperty = whatIfContent == null
                ? null : whatIfContent.getClientProperty(pinnedHeaderKey);
        Object pinnedFooterProperty = whatIfContent == null
                ? null : whatIfContent.getClientProperty(pinnedFooterKey);
        this.whatIfContent = whatIfContent;
        whatIfPinnedHeader = pinnedHeaderProperty instanceof JComponent
                ? (JComponent) pinnedHeaderProperty : null;
        whatIfPinnedFooter = pinnedFooterProperty instanceof JComponent
                ? (JComponent) pinnedFooterProperty : null;
        // buildSectionList runs every item through requireFreshComponent, so a null What-If
        // content stops construction here. The header and footer must also not be children of the
        // What-If content, or their own freshness checks fail.
        JPanel whatIfList = buildSectionList(bg, whatIfContent);
        JComponent whatIfComponent = wrapInScroll(whatIfList, "What-If Lab");
        // The list, viewport and scroll pane all take the What-If content's background, so the
        // scroll area shows no other colour around it.
        if (whatIfContent != null) {
            Color whatIfBg = whatIfContent.getBackground();
            whatIfList.setBackground(whatIfBg);
            JScrollPane whatIfScrollPane = (JScrollPane) whatIfComponent;
            whatIfScrollPane.getViewport().setBackground(whatIfBg);
            whatIfComponent.setBackground(whatIfBg);
        }
        whatIfScroll = whatIfComponent;
        if (pinnedHeaderProperty instanceof JComponent || pinnedFooterProperty instanceof JComponent) {
            JPanel pinnedContainer = new JPanel(new BorderLayout(0, 3));
            pinnedContainer.setName("whatIfPinnedCard");
            pinnedContainer.setBackground(whatIfContent.getBackground());
            // Exposes the header's height cap to the pinned header through a client property. It
            // is computed live from the container's current height.
            pinnedContainer.putClientProperty(headerHeightCapKey,
                    (IntSupplier) () -> getWhatIfMaxHeight(pinnedContainer));
            if (pinnedHeaderProperty instanceof JComponent) {
                pinnedContainer.add(requireFreshComponent((JComponent) pinnedHeaderProperty,
                        "What-If pinned header"), BorderLayout.NORTH);
            }
            pinnedContainer.add(whatIfComponent, BorderLayout.CENTER);
            if (pinnedFooterProperty instanceof JComponent) {
                JComponent footer = requireFreshComponent((JComponent) pinnedFooterProperty,
                        "What-If pinned footer");
                // The footer gets its own scroll. Its cap leaves room for the header share and the
                // What-If controls, as computed in getWhatIfHeaderCap.
                JScrollPane footerScroll = wrapInCappedScroll(
                        buildSectionList(whatIfContent.getBackground(), footer),
                        "What-If summary", () -> getWhatIfHeaderCap(pinnedContainer));
                pinnedContainer.add(footerScroll, BorderLayout.SOUTH);
            }
            whatIfComponent = pinnedContainer;
        }
        cardPanel.add(whatIfComponent, Section.WHAT_IF.name());
        if (aiAnalysisContent != null) {
            JComponent aiSection = requireFreshComponent(aiAnalysisContent, "AI Analysis");
            JScrollPane aiScroll = wrapInScroll(aiSection, "AI Analysis");
            // The viewport takes the AI content's own background, not the panel colour.
            aiScroll.getViewport().setBackground(aiAnalysisContent.getBackground());
            cardPanel.add(aiScroll, Section.AI_ANALYSIS.name());
        }

        sectionsScroll = wrapInCappedScroll(buildSectionList(bg, tabBar),
                "Stats sections", this::getSectionsMaxHeight);
        // When the tab strip's scroll is resized, the selected tab may move out of view, so it is
        // scrolled back in.
        sectionsScroll.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent componentEvent) {
                scrollTabIntoView();
            }
        });
        JPanel tabsAndCards = new JPanel(new BorderLayout(0, 3));
        tabsAndCards.setBackground(bg);
        tabsAndCards.add(sectionsScroll, BorderLayout.NORTH);
        tabsAndCards.add(cardPanel, BorderLayout.CENTER);
        add(tabsAndCards, BorderLayout.CENTER);

        // Font size is applied recursively with a floor of 13. Subtrees marked lab.ownType, such
        // as the bar from StatsFilterControls, are skipped.
        applyFontSize(this, Math.max(13, baseFontSize));
        Theme sectionTheme = Theme.forBackground(bg);
        tabBar.setBackground(sectionTheme.outline);
        tabBar.setOpaque(true);
        for (JToggleButton tabButton : tabButtons) {
            // Tab buttons get chip styling and a monospaced font. The weight is chosen from each
            // button's selected state at this point, before any tab is selected.
            ChipButtonUI.applyChip(tabButton, sectionTheme, Theme.Accent.GOLD, baseFontSize);
            java.awt.Font tabFont = Fonts.monoFont(Font.PLAIN, Math.max(13, baseFontSize));
            tabButton.setFont(Fonts.deriveWeight(tabFont, tabButton.isSelected()));
        }
        // Selects Quick without notifying, so building the panel never triggers onSectionChange.
        showQuickSection();
    }

    public void showQuickSection() {
        // Also used to reset the view; it does not call onSectionChange.
        activateSection(Section.QUICK, false);
    }

    /**
     * Reparents the shared filter component into another container under the CENTER constraint.
     * Swing's add detaches it from its current parent, and both old and new parents are
     * revalidated. The call does nothing if the filter is absent, the target is null, or the
     * filter is already there.
     */
    public void moveFilterContentTo(Container target) {
        if (filterContent == null || target == null || filterContent.getParent() == target) {
            return;
        }
        Container oldParent = filterContent.getParent();
        target.add(filterContent, BorderLayout.CENTER);
        if (oldParent != null) {
            oldParent.revalidate();
            oldParent.repaint();
        }
        target.revalidate();
        target.repaint();
    }

    /**
     * Undoes moveFilterContentTo by putting the filter back into this panel's own filter area. It
     * does nothing when there is no filter area or the filter is already in it.
     */
    public void restoreFilterContent() {
        if (filterContent == null || filterPanel == null || filterContent.getParent() == filterPanel) {
            return;
        }
        Container oldParent = filterContent.getParent();
        filterPanel.add(filterContent, BorderLayout.CENTER);
        if (oldParent != null) {
            oldParent.revalidate();
            oldParent.repaint();
        }
        filterPanel.revalidate();
        filterPanel.repaint();
    }

    public void addFilterListener(BiConsumer<TradeStatistics2.TradeSummary, TradeStatistics2.FeeBasis> listener) {
        // Null listeners are dropped, so notifyFilterListeners never has to check for them.
        if (listener != null) {
            filterListeners.add(listener);
        }
    }

    /**
     * Calls listeners in registration order. An exception from one propagates and the remaining
     * listeners are not called.
     */
    public void notifyFilterListeners(TradeStatistics2.TradeSummary context, TradeStatistics2.FeeBasis basis) {
        for (BiConsumer<TradeStatistics2.TradeSummary, TradeStatistics2.FeeBasis> listener : filterListeners) {
            listener.accept(context, basis);
        }
    }

    /**
     * Public section switch; notifies onSectionChange when the section actually changes.
     */
    public void showSection(Section requested) {
        activateSection(requested, true);
    }

    /**
     * Switches tab, card and section state together. Out-of-range or null requests are ignored.
     * changed is read before section is overwritten, so re-selecting the current section never
     * calls onSectionChange.
     */
    private void activateSection(Section requested, boolean notify) {
        if (requested == null || requested.ordinal() >= tabButtons.length) {
            return;
        }
        boolean changed = section != requested;
        section = requested;
        tabButtons[requested.ordinal()].setSelected(true);
        ((CardLayout) cardPanel.getLayout()).show(cardPanel, requested.name());
        cardPanel.revalidate();
        cardPanel.repaint();
        scrollTabIntoView();
        if (changed && notify && onSectionChange != null) {
            onSectionChange.run();
        }
    }

    /**
     * The selected button is captured now, but scrolling is deferred with invokeLater so it runs
     * after pending layout has given the button its bounds. The rectangle is in the button's own
     * coordinates; scrollRectToVisible passes it up to the enclosing viewport.
     */
    private void scrollTabIntoView() {
        JToggleButton selected = tabButtons[section.ordinal()];
        SwingUtilities.invokeLater(() -> {
            if (selected.isShowing()) {
                selected.scrollRectToVisible(new Rectangle(
                        0, 0, selected.getWidth(), selected.getHeight()));
            }
        });
    }

    public Section getSection() {
        return section;
    }

    public boolean isQuickSection() {
        return getSection() == Section.QUICK;
    }

    public boolean isAnalyticsSection() {
        return getSection() == Section.ANALYTICS;
    }

    public boolean isWhatIfSection() {
        return getSection() == Section.WHAT_IF;
    }

    public boolean isAiAnalysisSection() {
        return getSection() == Section.AI_ANALYSIS;
    }

    public int getSectionCount() {
        return tabButtons.length;
    }

    /**
     * Reads the four-entry title array, so index 3 returns the AI title even when that tab was not
     * built.
     */
    public String getSectionTitle(int index) {
        return allSectionTitles[index];
    }

    public JToggleButton getTabButton(int index) {
        return tabButtons[index];
    }

    /**
     * Re-wraps each title to fit the strip width, so a narrow panel gets multi-line tab labels
     * instead of clipped ones. Before the strip is laid out its width is 0, and the method returns
     * without changing anything.
     */
    private void fitTabLabels() {
        if (tabBar.getWidth() <= 0) {
            return;
        }
        Insets barInsets = tabBar.getInsets();
        FlowLayout layout = (FlowLayout) tabBar.getLayout();
        int availableWidth = tabBar.getWidth()
                - barInsets.left
                - barInsets.right
                - 2 * layout.getHgap();
        for (int index = 0; index < tabButtons.length; index++) {
            JToggleButton tabButton = tabButtons[index];
            if (tabButton.getFont() == null) {
                continue;
            }
            Insets buttonInsets = tabButton.getInsets();
            int iconAllowance = tabButton.getIcon() == null
                    ? 0 : tabButton.getIcon().getIconWidth() + tabButton.getIconTextGap();
            // For example, a strip 400 wide with no insets and a horizontal gap of 4 gives 392. A
            // button with insets of 6 on each side and no icon then wraps at 392 - 12 - 4 = 376.
            int wrapWidth = availableWidth
                    - buttonInsets.left
                    - buttonInsets.right
                    - iconAllowance
                    - 4;
            String wrapped = HtmlWrap.wrapHtml(allSectionTitles[index],
                    tabButton.getFontMetrics(tabButton.getFont()), wrapWidth);
            // Text is set only when the wrapped form differs, which avoids needless relayout on
            // every resize.
            if (!wrapped.equals(tabButton.getText())) {
                tabButton.setText(wrapped);
            }
        }
    }

    public JComponent getSectionComponent(int index) {
        // For What-If this returns the inner scroll pane rather than the pinned container. The
        // cast in getWhatIfChromeHeight depends on that.
        if (index == Section.WHAT_IF.ordinal() && whatIfScroll != null) {
            return whatIfScroll;
        }
        return (JComponent) cardPanel.getComponent(index);
    }

    /**
     * Stacks the given components vertically with SectionLayout, each left-aligned. Any null or
     * already-parented item throws IllegalArgumentException.
     */
    private static JPanel buildSectionList(Color bg, JComponent... components) {
        JPanel list = new PanelFactory.ScrollablePanel();
        list.setLayout(new SectionLayout());
        list.setBackground(bg);
        for (JComponent component : components) {
            JComponent fresh = requireFreshComponent(component, "Stats section");
            fresh.setAlignmentX(JComponent.LEFT_ALIGNMENT);
            list.add(fresh);
        }
        return list;
    }

    private static JScrollPane wrapInScroll(JComponent component, String sectionName) {
        return wrapInCappedScroll(component, sectionName, null);
    }

    /**
     * Builds a vertical-only scroll pane. When heightCap is given, the preferred height becomes
     * the smaller of the natural height and the cap, evaluated at each layout and never below 0.
     * The name replaces spaces with underscores; for example, Stats filters becomes
     * Stats_filtersScroll.
     */
    private static JScrollPane wrapInCappedScroll(JComponent component, String sectionName,
                                                  IntSupplier heightCap) {
        JScrollPane scroll = new JScrollPane(component,
                ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER) {
            @Override
            public Dimension getPreferredSize() {
                Dimension preferred = super.getPreferredSize();
                if (heightCap != null) {
                    preferred.height = Math.min(preferred.height, Math.max(0, heightCap.getAsInt()));
                }
                return preferred;
            }
        };
        scroll.setName(sectionName.replace(' ', '_') + "Scroll");
        scroll.getVerticalScrollBar().setUnitIncrement(16);
        return scroll;
    }

    /**
     * Height of the tallest single control row in the What-If content, plus the vertical insets of
     * its scroll pane.
     */
    private int getWhatIfChromeHeight() {
        return getVisibleContentHeight(whatIfContent) + getScrollChromeHeight((JScrollPane) whatIfScroll);
    }

    /**
     * One text line of the footer's largest font plus 4. If no font is found anywhere in the
     * footer, this is just 4.
     */
    private int getPinnedFooterHeight() {
        return whatIfPinnedFooter == null
                ? 0 : getFontLineHeight(whatIfPinnedFooter) + 4;
    }

    /**
     * Room reserved for the What-If card: the header plus controls, footer and 6, but never less
     * than twice the header. For example, header 80, chrome 40 and footer 20 give max(160, 146) =
     * 160.
     */
    private int getWhatIfHeight() {
        int headerHeight = whatIfPinnedHeader == null
                ? 0 : getVisibleContentHeight(whatIfPinnedHeader);
        return Math.max(
                2 * headerHeight,
                headerHeight + getWhatIfChromeHeight() + getPinnedFooterHeight() + 6);
    }

    /**
     * Before the panel has a height, this returns Integer.MAX_VALUE so the caps do not shrink
     * anything. Otherwise it is the inner height minus the current section's estimate minus 9,
     * floored at 0.
     */
    private int getAvailableHeight() {
        if (getHeight() <= 0) {
            return Integer.MAX_VALUE;
        }
        Insets ownInsets = getInsets();
        return Math.max(0, getHeight() - ownInsets.top - ownInsets.bottom
                - getCurrentSectionHeight() - 9);
    }

    /**
     * A scrolled card is measured by its view content plus the scroll's insets, not by the
     * scroll's own preferred size. This keeps the estimate from depending on the caps that use it.
     */
    private int getCurrentSectionHeight() {
        if (section == Section.WHAT_IF) {
            return getWhatIfHeight();
        }
        JComponent current = getSectionComponent(section.ordinal());
        if (current instanceof JScrollPane) {
            JScrollPane scrollPane = (JScrollPane) current;
            return getPreferredContentHeight(scrollPane.getViewport().getView())
                    + getScrollChromeHeight(scrollPane);
        }
        return getPreferredContentHeight(current);
    }

    /**
     * Estimates a minimum useful height. Buttons, combo boxes, spinners, sliders and editable text
     * components count at their preferred height. Other containers count as their tallest child
     * plus their own vertical insets, so children are not summed. Non-editable text and childless
     * labels count only their insets. For example, a panel with 4 and 4 insets holding a 26-tall
     * button and a label gives 34.
     */
    private static int getPreferredContentHeight(Component component) {
        if (component == null || !component.isVisible()) {
            return 0;
        }
        if (component instanceof AbstractButton || component instanceof JComboBox<?>
                || component instanceof JSpinner || component instanceof JSlider
                || component instanceof JTextComponent
                && ((JTextComponent) component).isEditable()) {
            return component.getPreferredSize().height;
        }
        int height = 0;
        if (component instanceof Container) {
            Container container = (Container) component;
            Insets ownInsets = container.getInsets();
            for (Component child : container.getComponents()) {
                height = Math.max(height, getPreferredContentHeight(child));
            }
            height += ownInsets.top + ownInsets.bottom;
        }
        return height;
    }

    /**
     * The filter strip may grow to its full preferred height. It shrinks toward the space left
     * after the current section and the smallest tab strip, but never below one control row. For
     * example, preferred 200, chrome 2, one row 30, available 150 and tab minimum 40 give min(202,
     * max(32, 110)) = 110.
     */
    private int getFilterMaxHeight() {
        if (filterPanel == null) {
            return 0;
        }
        int filterMax = filterPanel.getPreferredSize().height
                + getScrollChromeHeight(filtersScroll);
        int tabCompanionsMinimum = getVisibleContentHeight(tabBar)
                + getScrollChromeHeight(sectionsScroll);
        return Math.min(filterMax,
                Math.max(getVisibleContentHeight(filterPanel)
                                + getScrollChromeHeight(filtersScroll),
                        getAvailableHeight() - tabCompanionsMinimum));
    }

    private int getSectionsMaxHeight() {
        // When the fourth tab has wrapped below the third, cap the strip at the end of the third tab's row.
        int twoRowCap = Integer.MAX_VALUE;
        if (tabButtons.length > 3
                && tabButtons[2].getHeight() > 0
                && tabButtons[3].getY() > tabButtons[2].getY()) {
            // For example, tab three at y 30 with height 26, no bottom inset, vgap 2 and chrome 2
            // gives a cap of 60.
            twoRowCap = tabButtons[2].getY()
                    + tabButtons[2].getHeight()
                    + tabBar.getInsets().bottom
                    + ((FlowLayout) tabBar.getLayout()).getVgap()
                    + getScrollChromeHeight(sectionsScroll);
        }
        // The tab strip takes the smallest of its full height and the two-row cap. Its share of
        // the remaining space is taken after the filter strip's maximum is subtracted, so the
        // filters get priority. It never drops below one row of buttons.
        return Math.min(Math.min(tabBar.getPreferredSize().height
                        + getScrollChromeHeight(sectionsScroll),
                twoRowCap), Math.max(getVisibleContentHeight(tabBar)
                        + getScrollChromeHeight(sectionsScroll),
                getAvailableHeight() - getFilterMaxHeight()));
    }

    /**
     * Height cap for the pinned header: the container height minus the controls row, footer line
     * and 6. It returns Integer.MAX_VALUE before the container has been laid out.
     */
    private int getWhatIfMaxHeight(Container pinnedContainer) {
        if (pinnedContainer.getHeight() <= 0) {
            return Integer.MAX_VALUE;
        }
        return Math.max(0, pinnedContainer.getHeight()
                - getWhatIfChromeHeight() - getPinnedFooterHeight() - 6);
    }

    /**
     * Height cap for the footer scroll. A present header is reserved the smaller of half the
     * container and its own cap. The footer never goes below one text line. For example, height
     * 400, chrome 40 and footer 20 give a header cap of 334 and a reserve of 200, so the cap is
     * max(20, 154) = 154.
     */
    private int getWhatIfHeaderCap(Container pinnedContainer) {
        if (pinnedContainer.getHeight() <= 0) {
            return Integer.MAX_VALUE;
        }
        int headerMaximum = whatIfPinnedHeader == null ? 0
                : Math.min(pinnedContainer.getHeight() / 2, getWhatIfMaxHeight(pinnedContainer));
        return Math.max(getPinnedFooterHeight(),
                pinnedContainer.getHeight() - headerMaximum - getWhatIfChromeHeight() - 6);
    }

    /**
     * Same measure as getPreferredContentHeight, except that every text component counts at its
     * preferred height, whether or not it is editable.
     */
    private static int getVisibleContentHeight(Component component) {
        if (component == null || !component.isVisible()) {
            return 0;
        }
        if (component instanceof AbstractButton || component instanceof JTextComponent
                || component instanceof JComboBox<?> || component instanceof JSpinner
                || component instanceof JSlider) {
            return component.getPreferredSize().height;
        }
        int height = 0;
        if (component instanceof Container) {
            Container container = (Container) component;
            Insets ownInsets = container.getInsets();
            for (Component child : container.getComponents()) {
                height = Math.max(height, getVisibleContentHeight(child));
            }
            height += ownInsets.top + ownInsets.bottom;
        }
        return height;
    }

    private static int getFontLineHeight(Component component) {
        int height = component.getFont() == null
                ? 0 : component.getFontMetrics(component.getFont()).getHeight();
        if (component instanceof Container) {
            for (Component child : ((Container) component).getComponents()) {
                height = Math.max(height, getFontLineHeight(child));
            }
        }
        return height;
    }

    /**
     * A missing scroll pane counts as 4. This covers the filter scroll when no filters were given.
     * Otherwise the result is the vertical insets of the scroll pane and of its viewport border.
     */
    private static int getScrollChromeHeight(JScrollPane scroll) {
        if (scroll == null) {
            return 4;
        }
        Insets scrollInsets = scroll.getInsets();
        Insets viewportInsets = scroll.getViewportBorder() == null
                ? new Insets(0, 0, 0, 0)
                : scroll.getViewportBorder().getBorderInsets(scroll);
        return scrollInsets.top + scrollInsets.bottom + viewportInsets.top + viewportInsets.bottom;
    }

    /**
     * Every content slot must be a new, unattached component. This makes a component shared
     * between two places fail fast instead of being silently moved by Swing.
     */
    private static JComponent requireFreshComponent(JComponent component, String label) {
        if (component == null) {
            throw new IllegalArgumentException(label + " component is required");
        }
        if (component.getParent() != null) {
            throw new IllegalArgumentException(label + " already has a parent");
        }
        return component;
    }

    /**
     * Sets the same point size on the whole tree; deriveFont(float) keeps each font's style. A
     * component flagged lab.ownType is skipped together with all its children, including its own
     * font.
     */
    private static void applyFontSize(Component c, int size) {
        if (c instanceof JComponent
                && Boolean.TRUE.equals(((JComponent) c).getClientProperty("lab.ownType"))) {
            return;
        }
        java.awt.Font f = c.getFont();
        if (f != null) {
            c.setFont(f.deriveFont((float) size));
        }
        if (c instanceof java.awt.Container) {
            for (Component child : ((java.awt.Container) c).getComponents()) {
                applyFontSize(child, size);
            }
        }
    }

    /**
     * Stacks visible children top to bottom. Each child gets the full inner width and its
     * preferred height. Hidden children take no space. Minimum and preferred sizes are equal. The
     * add and remove hooks are empty because the layout reads the container's children directly.
     */
    private static final class SectionLayout implements LayoutManager {
        @Override
        public void addLayoutComponent(String name, Component component) {
        }

        @Override
        public void removeLayoutComponent(Component component) {
        }

        @Override
        public Dimension preferredLayoutSize(Container container) {
            return computeStackSize(container);
        }

        @Override
        public Dimension minimumLayoutSize(Container container) {
            return computeStackSize(container);
        }

        private Dimension computeStackSize(Container container) {
            synchronized (container.getTreeLock()) {
                Insets insets = container.getInsets();
                int width = 0;
                int height = 0;
                for (Component component : container.getComponents()) {
                    if (!component.isVisible()) {
                        continue;
                    }
                    Dimension preferred = component.getPreferredSize();
                    width = Math.max(width, preferred.width);
                    height += preferred.height;
                }
                return new Dimension(insets.left + insets.right + width,
                        insets.top + insets.bottom + height);
            }
        }

        @Override
        public void layoutContainer(Container container) {
            synchronized (container.getTreeLock()) {
                Insets insets = container.getInsets();
                int y = insets.top;
                int width = Math.max(0, container.getWidth() - insets.left - insets.right);
                for (Component component : container.getComponents()) {
                    if (!component.isVisible()) {
                        continue;
                    }
                    int height = component.getPreferredSize().height;
                    // Widths are forced to the container width, so a child's preferred width
                    // affects only the container's preferred size, not its own bounds.
                    component.setBounds(insets.left, y, width, height);
                    y += height;
                }
            }
        }
    }
}
