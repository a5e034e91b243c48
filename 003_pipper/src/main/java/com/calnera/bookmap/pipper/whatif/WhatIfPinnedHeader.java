/*
 * Panel that stacks rows vertically inside a borderless scroll pane that scrolls only vertically,
 * with a one-pixel bottom rule in the theme's hover color. Callers add rows through addRow.
 * getPreferredSize reports the content height plus insets, clipped to half the parent's height and
 * to any cap the parent supplies. When the height is clipped, the scroll pane lets the rest be
 * scrolled.
 */
package com.calnera.bookmap.pipper.whatif;

import com.calnera.bookmap.pipper.analytics.chart.Theme;
import com.calnera.bookmap.pipper.journal2.PanelFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.util.function.IntSupplier;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

final class WhatIfPinnedHeader extends JPanel
{
	private final JPanel content;
	private final JScrollPane scroll;

	WhatIfPinnedHeader(Theme theme)
	{
		super(new BorderLayout());
		content = new PanelFactory.ScrollablePanel();
		Color bg = theme.canvas;
		setName("whatIfPinnedHeader");
		setBackground(bg);
		setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createMatteBorder(0, 0, 1, 0, theme.hover),
				BorderFactory.createEmptyBorder(8, 12, 10, 12)));
		content.setName("whatIfPinnedHeaderContent");
		content.setBackground(bg);
		content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
		// Horizontal scrolling is off, so rows must fit whatever width the layout gives the
		// header.
		scroll = new JScrollPane(content, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		scroll.setName("whatIfPinnedHeaderScroll");
		scroll.setBorder(BorderFactory.createEmptyBorder());
		scroll.getViewport().setBackground(bg);
		scroll.getVerticalScrollBar().setUnitIncrement(16);
		add(scroll, BorderLayout.CENTER);
	}

	void addRow(JComponent row)
	{
		// BoxLayout places children by their alignmentX, so setting every row to left keeps mixed
		// rows flush instead of offset from each other.
		row.setAlignmentX(LEFT_ALIGNMENT);
		content.add(row);
	}

	JScrollPane getScrollPane()
	{
		return scroll;
	}

	/** Content height, capped at half the parent's height and at the
	 * parent's optional height-cap supplier. */
	@Override
	public Dimension getPreferredSize()
	{
		Insets insets = getInsets();
		Dimension size = content.getPreferredSize();
		int height = size.height + insets.top + insets.bottom;
		Container parent = getParent();
		// Before the parent is laid out its height is 0, so no half-height cap applies yet.
		// Example: parent 600 high, content 450 plus insets 19 (8 top, 10+1 bottom) gives 469,
		// capped to 300.
		int cap = parent != null && parent.getHeight() > 0 ? parent.getHeight() / 2 : Integer.MAX_VALUE;
		Object provider = parent instanceof JComponent
				? ((JComponent) parent).getClientProperty("stats.whatIf.headerHeightCap")
				: null;
		// A parent can lower the cap further by storing an IntSupplier under this client property;
		// it is read on every size query.
		if (provider instanceof IntSupplier heightLimit)
		{
			cap = Math.min(cap, heightLimit.getAsInt());
		}
		// Math.max(0, …) keeps a negative supplier value from producing a negative height.
		return new Dimension(size.width + insets.left + insets.right, Math.max(0, Math.min(height, cap)));
	}
}
