/*
 * Shows TradeRecord rows as wrapped cards and floats one shared Edit / Show on chart / Delete bar
 * over the selected row. A selection change runs updateSelection, which marks the old and new rows
 * as changed so the list re-measures them, then revalidates so doLayout can place the bar inside
 * the selected cell's bounds. The renderer's extra-height hook calls computeButtonHeight, so a
 * selected row grows by the bar's height at that row's text width. Resizes re-measure every row,
 * and setRows swaps the data while keeping the selected row by its missId.
 */
package com.calnera.bookmap.pipper.missed;

import com.calnera.bookmap.pipper.analytics.chart.Theme;
import com.calnera.bookmap.pipper.analytics.chart.ChipButtonUI;
import com.calnera.bookmap.pipper.ui.WrapLayout;
import com.calnera.bookmap.pipper.ui.HoverTips.HoverList;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.AbstractListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;

/**
 * List of missed-trade rows: selecting a row shows inline
 * Edit / Show on chart / Delete buttons inside that row.
 */
public final class MissedRowsList extends HoverList<TradeRecord> {
    private final RowModel model = new RowModel();
    private final MissedRowRenderer renderer;
    private final JPanel buttonPanel = new JPanel();
    private final int scale;
    private final JButton editButton;
    private final JButton showButton;
    private final JButton deleteButton;
    /**
     * The index whose row currently shows the bar, or -1. It is kept apart from the list selection
     * so the previously selected row can still be refreshed after the selection moves.
     */
    private int selectedIndex = -1;

    public MissedRowsList(final Theme theme, final int scale, final RowActions actions) {
        this.scale = Math.max(13, scale);
        buttonPanel.setLayout(new WrapLayout(Theme.zoomedSize(6, scale), Theme.zoomedSize(4, scale)));
        setName("missedRows");
        setModel(model);
        renderer = new MissedRowRenderer(theme, scale);
        setCellRenderer(renderer);
        setFont(Theme.styledFont(10, Font.PLAIN, Math.max(13, scale)));
        setOpaque(false);
        setBackground(theme.canvas);
        setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // With no layout manager, doLayout positions the only child, the button panel, by hand.
        setLayout(null);
        buttonPanel.setOpaque(false);
        buttonPanel.setName("missedRowButtons");
        editButton = createButton("Edit", "missedRowEdit", theme, scale, Theme.Accent.GOLD);
        showButton = createButton("Show on chart", "missedRowShowOnChart", theme, scale, Theme.Accent.CYAN);
        deleteButton = createButton("Delete", "missedRowDelete", theme, scale, Theme.Accent.RED);
        // Each button acts on the current selection and does nothing when no row is selected.
        editButton.addActionListener(event -> {
            final MissedTrade row = getSelectedRow();
            if (row != null) {
                actions.onEdit(row);
            }
        });
        showButton.addActionListener(event -> {
            final MissedTrade row = getSelectedRow();
            if (row != null) {
                actions.onShowOnChart(row);
            }
        });
        deleteButton.addActionListener(event -> {
            final MissedTrade row = getSelectedRow();
            if (row != null) {
                actions.onDelete(row);
            }
        });
        buttonPanel.add(editButton);
        buttonPanel.add(showButton);
        buttonPanel.add(deleteButton);
        buttonPanel.setVisible(false);
        add(buttonPanel);
        // Selected rows reserve the bar's height through the renderer, so the bar overlays empty
        // space inside the card.
        renderer.setExtraHeight(this::computeButtonHeight);
        addListSelectionListener(event -> {
            // Intermediate adjusting events are ignored; rows update once the selection settles.
            if (!event.getValueIsAdjusting()) {
                updateSelection();
            }
        });
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent event) {
                // A new width changes wrapping, so every row is re-measured.
                refreshRows();
            }
        });
        // Enter on the focused list runs the same edit callback as the Edit button.
        getInputMap(JComponent.WHEN_FOCUSED).put(
                KeyStroke.getKeyStroke("ENTER"),
                "pipperMissedEdit");
        getActionMap().put("pipperMissedEdit", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent event) {
                final MissedTrade row = getSelectedRow();
                if (row != null) {
                    actions.onEdit(row);
                }
            }
        });
    }

    private static JButton createButton(
            final String label,
            final String componentName,
            final Theme theme,
            final int scale,
            final Theme.Accent accent) {
        final JButton button = ChipButtonUI.applyChip(new JButton(label), theme, accent, scale);
        button.setName(componentName);
        button.setFont(Theme.styledFont(10, Font.PLAIN, Math.max(13, scale)));
        return button;
    }

    /** Replaces the rows and reselects a surviving row when possible. */
    public void setRows(final List<TradeRecord> nextRows) {
        // Remembers the selected row's missId before the model is replaced.
        final String previousId = getSelectedRow() == null ? null : getSelectedRow().missId;
        model.setItems(nextRows);
        int restored = -1;
        // The loop keeps the last match, so a repeated id selects the later row. If the previous
        // id is found at index 2, selection 2 is restored; if it is not found, the selection is
        // cleared.
        for (int index = 0; previousId != null && index < nextRows.size(); index++) {
            if (previousId.equals(nextRows.get(index).missId())) {
                restored = index;
            }
        }
        if (restored >= 0) {
            setSelectedIndex(restored);
        } else {
            clearSelection();
        }
        // Called directly because clearing an already empty selection fires no event, yet the bar
        // and rows must still be refreshed.
        updateSelection();
    }

    /** Returns the selected missed row, or null. */
    public MissedTrade getSelectedRow() {
        final TradeRecord selected = getSelectedValue();
        return selected == null ? null : selected.trade;
    }

    public List<TradeRecord> getRows() {
        // Returns the model's own list, not a copy.
        return model.items;
    }

    private void updateSelection() {
        final int previous = selectedIndex;
        selectedIndex = getSelectedIndex();
        // The previous index is bounds-checked because the model may have shrunk since it was
        // recorded.
        if (previous >= 0 && previous < model.getSize()) {
            // A contents-changed event makes the list re-measure that row, so the old row loses
            // its label and bar space and the new one gains it.
            model.fireRowChanged(previous);
        }
        if (selectedIndex >= 0) {
            model.fireRowChanged(selectedIndex);
        }
        buttonPanel.setVisible(selectedIndex >= 0);
        revalidate();
        repaint();
    }

    private void refreshRows() {
        if (model.getSize() > 0) {
            model.fireAllChanged();
        }
        revalidate();
    }

    private int computeButtonHeight(final int width) {
        final int targetWidth = Math.max(1, width);
        // The panel is resized only when its width differs, keeping its current height, which is
        // at least 1.
        if (buttonPanel.getWidth() != targetWidth) {
            buttonPanel.setSize(targetWidth, Math.max(1, buttonPanel.getHeight()));
        }
        // Adds a margin of 8 zoomed units below the bar; doLayout subtracts it again to get the
        // bar's own height.
        return buttonPanel.getLayout().preferredLayoutSize(buttonPanel).height + Theme.zoomedSize(8, scale);
    }

    @Override
    public void doLayout() {
        // Hidden when there is no valid selected row, for example after the model shrank.
        if (selectedIndex < 0 || selectedIndex >= model.getSize()) {
            buttonPanel.setVisible(false);
            return;
        }
        final Rectangle rowBounds = getCellBounds(selectedIndex, selectedIndex);
        if (rowBounds == null) {
            return;
        }
        final int rowPadding = Theme.zoomedSize(12, scale);
        final int bottomPadding = Theme.zoomedSize(8, scale);
        // Same inner width as the renderer's text area (cell width minus padding on both sides and
        // two border pixels), so the bar is sized with the width the renderer measured.
        final int width = Math.max(1, rowBounds.width - rowPadding * 2 - 2);
        final int height = computeButtonHeight(width) - Theme.zoomedSize(8, scale);
        // The bar's bottom edge sits rowPadding + bottomPadding above the cell's bottom, matching
        // the renderer's inner padding and card gap, and the bar extends height pixels upward from
        // there.
        buttonPanel.setBounds(
                rowBounds.x + rowPadding,
                rowBounds.y + rowBounds.height - bottomPadding - rowPadding - height,
                width,
                height);
        buttonPanel.setVisible(true);
        // Lays out the buttons inside the new bounds straight away.
        buttonPanel.validate();
    }

    @Override
    public Dimension getPreferredScrollableViewportSize() {
        return getPreferredSize();
    }

    @Override
    public boolean getScrollableTracksViewportWidth() {
        // The list always matches the viewport width, so rows wrap to it instead of scrolling
        // sideways, and viewport resizes reach componentResized.
        return true;
    }

    private static final class RowModel extends AbstractListModel<TradeRecord> {
        List<TradeRecord> items = Collections.emptyList();

        void setItems(final List<TradeRecord> nextItems) {
            final int previousSize = items.size();
            // Copies the incoming list, so later changes to the caller's list don't reach the
            // model.
            this.items = new ArrayList<>(nextItems);
            // The old range is removed before the new one is added; each event is skipped when its
            // range is empty, since the end index would be -1.
            if (previousSize > 0) {
                fireIntervalRemoved(this, 0, previousSize - 1);
            }
            if (!this.items.isEmpty()) {
                fireIntervalAdded(this, 0, this.items.size() - 1);
            }
        }

        void fireRowChanged(final int index) {
            fireContentsChanged(this, index, index);
        }

        /**
         * Requires a non-empty list; refreshRows checks the size before calling.
         */
        void fireAllChanged() {
            fireContentsChanged(this, 0, items.size() - 1);
        }

        @Override
        public int getSize() {
            return items.size();
        }

        public TradeRecord getRow(final int index) {
            return items.get(index);
        }

        @Override
        public TradeRecord getElementAt(final int index) {
            return getRow(index);
        }
    }

    /** Callbacks wired to the row button bar. */
    public interface RowActions {
        /**
         * Shown callers pass only the MissedTrade behind the selected row and never call with
         * null.
         */
        void onEdit(MissedTrade row);

        void onShowOnChart(MissedTrade row);

        void onDelete(MissedTrade row);
    }
}
