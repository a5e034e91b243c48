/*
 * Foldable rounded card with a chevron toggle button, a summary row beneath it and a vertically
 * stacked body. Clicking the toggle calls setOpen, which hides or shows the summary row and body
 * and then calls refresh. refresh rebuilds the button text, icon, accessible name and client
 * properties from label, open and count, and then runs the onResize callback. The same callback
 * also runs on every resize event, so the owner hears about fold, count and size changes.
 * preferredWidth lets a GridFlowLayout size the card from its widest input field.
 */
package com.calnera.bookmap.pipper.whatif;

import com.calnera.bookmap.pipper.analytics.chart.GridFlowLayout;
import com.calnera.bookmap.pipper.analytics.chart.RoundedPanel;
import com.calnera.bookmap.pipper.analytics.chart.SymbolIcon;
import com.calnera.bookmap.pipper.analytics.chart.Theme;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Insets;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.text.JTextComponent;

/** Foldable section: a header button, a summary line and a body. Folded,
 * the summary and body are hidden and the header also shows the count. */
final class WhatIfSection extends RoundedPanel implements GridFlowLayout.WidthProvider
{
	private final String title;
	private final String label;
	private final JButton toggle = new JButton();
	private final JLabel summary;
	private final JPanel headerPanel;
	private final JPanel body = new JPanel();
	/**
	 * Run after every refresh and on every resize event; a null constructor argument becomes a
	 * no-op so both paths can call it unconditionally.
	 */
	private final Runnable onResize;
	private final SymbolIcon chevron;
	/**
	 * Sections start open, which is why the chevron is created in the OPEN fold state.
	 */
	private boolean open = true;
	/**
	 * Shown in the header text only while folded and nonzero; setCount keeps it at zero or above.
	 */
	private int count;

	WhatIfSection(String title, String label, JLabel summary,
			Theme theme, int delta, Theme.Accent accent, SymbolIcon.Symbol symbol,
			Runnable onResize)
	{
		super(new BorderLayout(), theme, delta, 18);
		this.title = title;
		this.label = label;
		this.summary = summary;
		this.onResize = onResize == null ? () -> { } : onResize;
		setName("whatIfSection:" + title);
		// The chevron size and the gaps and insets below all scale with delta through
		// Theme.zoomedSize.
		chevron = new SymbolIcon(symbol, theme.accentColor(accent),
				Theme.zoomedSize(14, delta), SymbolIcon.FoldState.OPEN, theme.track);
		toggle.setName("whatIfSectionHeader:" + title);
		toggle.setHorizontalAlignment(SwingConstants.LEFT);
		toggle.setContentAreaFilled(false);
		toggle.setBorderPainted(false);
		toggle.setOpaque(false);
		toggle.setFocusPainted(true);
		toggle.setBorder(BorderFactory.createEmptyBorder(0, 0, Theme.zoomedSize(3, delta), 0));
		toggle.setForeground(theme.accentColor(accent));
		toggle.setIconTextGap(Theme.zoomedSize(8, delta));
		toggle.setFont(Theme.trackedBoldFont(delta));
		// A click goes through setOpen, so it follows the same path as folding from code.
		toggle.addActionListener(event -> setOpen(!open));

		JPanel header = new JPanel(new BorderLayout());
		header.setOpaque(false);
		header.setBorder(BorderFactory.createEmptyBorder(
				Theme.zoomedSize(3, delta), Theme.zoomedSize(26, delta),
				Theme.zoomedSize(10, delta), 0));
		header.add(summary, BorderLayout.CENTER);
		headerPanel = header;

		body.setName("whatIfSectionBody:" + title);
		body.setOpaque(false);
		body.setLayout(new BoxLayout(body, BoxLayout.Y_AXIS));

		JPanel column = new JPanel();
		column.setOpaque(false);
		column.setLayout(new BoxLayout(column, BoxLayout.Y_AXIS));
		toggle.setAlignmentX(LEFT_ALIGNMENT);
		header.setAlignmentX(LEFT_ALIGNMENT);
		body.setAlignmentX(LEFT_ALIGNMENT);
		column.add(toggle);
		column.add(header);
		column.add(body);
		// Placed at NORTH of the BorderLayout so the column keeps its preferred height instead of
		// stretching to fill the card.
		add(column, BorderLayout.NORTH);
		addComponentListener(new ComponentAdapter()
		{
			@Override
			public void componentResized(ComponentEvent event)
			{
				WhatIfSection.this.onResize.run();
			}
		});
		// The first refresh sets the button text, icon and accessible name, and runs onResize once
		// during construction.
		refresh();
	}

	String getTitle()
	{
		return title;
	}

	JPanel getBody()
	{
		return body;
	}

	JButton getToggle()
	{
		return toggle;
	}

	boolean isOpen()
	{
		return open;
	}

	void setOpen(boolean expanded)
	{
		// Setting the current state again returns early, so no refresh or layout pass runs.
		if (expanded == open)
		{
			return;
		}
		open = expanded;
		// Only the summary row and body are hidden; the toggle stays visible so the card can be
		// reopened.
		headerPanel.setVisible(expanded);
		body.setVisible(expanded);
		refresh();
		revalidate();
		repaint();
	}

	/** Count shown in the header while folded. */
	void setCount(int count)
	{
		// Negative counts clamp to 0, and an unchanged count returns before refresh, so onResize
		// does not run.
		int next = Math.max(0, count);
		if (next == this.count)
		{
			return;
		}
		this.count = next;
		refresh();
	}

	/** The widest combo box or text component in the body, searched
	 * recursively, plus the insets. */
	@Override
	public int preferredWidth()
	{
		Insets insets = getInsets();
		return measureWidth(body) + insets.left + insets.right;
	}

	/**
	 * Recurses through nested containers and returns 0 when the body holds no combo box or text
	 * component.
	 */
	private static int measureWidth(Container container)
	{
		int width = 0;
		for (Component component : container.getComponents())
		{
			// This check comes before the Container branch because JComboBox is itself a
			// Container; reversing them would measure the combo box's inner parts instead of the
			// combo box.
			if (component instanceof JComboBox
					|| component instanceof JTextComponent)
			{
				width = Math.max(width, component.getPreferredSize().width);
			}
			else if (component instanceof Container child)
			{
				width = Math.max(width, measureWidth(child));
			}
		}
		return width;
	}

	private void refresh()
	{
		String text = label;
		// Example: label Errors, folded, count 3 shows Errors · followed by pickedCount(3); open
		// or count 0 shows just Errors.
		if (!open && count != 0)
		{
			text = text + " · " + WhatIfText.pickedCount(count);
		}
		// Only the visible text is normalized; the plainAlt property and the accessible name use
		// the raw label.
		text = Theme.normalizeLabel(text);
		toggle.setIcon(chevron.withFolded(!open));
		toggle.putClientProperty("whatIf.plain", text);
		toggle.putClientProperty("whatIf.plainAlt",
				!open && count != 0 ? label + " · " + WhatIfText.pickedCount(count) : label);
		// The fold state is appended for screen readers, e.g. Errors, folded.
		toggle.getAccessibleContext().setAccessibleName(
				(!open && count != 0 ? label + " · " + WhatIfText.pickedCount(count)
						: label) + (open ? ", open" : ", folded"));
		toggle.setText(text);
		// Runs on every refresh because the new header text can change the card's size.
		onResize.run();
	}
}
