/*
 * Marks Swing components with rank badges, removing the previous marks first. showRanks undoes its
 * last call by taking each inserted label out of its parent and clearing each slider row's inline
 * tag. It then walks the rank map: slider rows get the tag text in the purple accent inline, and
 * other components get a new bold label inserted right after them in their parent. The two lists
 * remember what was marked, so each call replaces the whole set of marks rather than adding to it.
 */
package com.calnera.bookmap.pipper.whatif;

import com.calnera.bookmap.pipper.analytics.chart.LabeledSliderRow;
import com.calnera.bookmap.pipper.analytics.chart.Theme;

import java.awt.Container;
import java.awt.Font;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JLabel;

final class RankTagger
{
	/**
	 * Prefix of each inserted label's component name; the rank follows a colon, e.g.
	 * whatIfRankTag:3 for rank 3.
	 */
	static final String TAG_NAME = "whatIfRankTag";
	private final Theme theme;
	private final int fontSize;
	/**
	 * Labels inserted by the last showRanks call, kept so the next call can pull them out of their
	 * parents.
	 */
	private final List<JLabel> labels = new ArrayList<>();
	/**
	 * Slider rows tagged inline by the last call; the next call resets their tag to null before
	 * tagging again.
	 */
	private final List<LabeledSliderRow> tagged = new ArrayList<>();

	RankTagger(Theme theme, int fontSize)
	{
		this.theme = theme;
		this.fontSize = fontSize;
	}

	/** Removes the previous tags, then tags each component with its rank:
	 * slider rows get it inline, others get a label inserted after them. */
	void showRanks(Map<JComponent, Integer> ranks)
	{
		for (JLabel stale : labels)
		{
			Container parent = stale.getParent();
			// A label that is no longer in a container is skipped here but is still forgotten by
			// the clear below.
			if (parent == null)
			{
				continue;
			}
			parent.remove(stale);
			parent.revalidate();
			parent.repaint();
		}
		labels.clear();
		for (LabeledSliderRow row : tagged)
		{
			row.setTagText(null, null);
		}
		tagged.clear();
		for (Map.Entry<JComponent, Integer> entry : ranks.entrySet())
		{
			JComponent target = entry.getKey();
			String text = WhatIfText.hashNumberText(entry.getValue());
			if (target instanceof LabeledSliderRow row)
			{
				row.setTagText(text, theme.accentColor(Theme.Accent.PURPLE));
				tagged.add(row);
				continue;
			}
			// A component that is not in a container gets no label, since there is no place to
			// insert one.
			Container parent = target.getParent();
			if (parent == null)
			{
				continue;
			}
			JLabel tag = new JLabel(text);
			tag.setName(TAG_NAME + ":" + entry.getValue());
			tag.setForeground(theme.accentColor(Theme.Accent.PURPLE));
			tag.setFont(Theme.styledFont(10, Font.BOLD, fontSize));
			tag.putClientProperty("whatIf.inked", Boolean.TRUE);
			tag.getAccessibleContext().setAccessibleName(WhatIfText.setByOptimizeText(entry.getValue()));
			// The insert position is one past the target's index among its siblings, e.g. a target
			// at index 2 gives position 3, so the label lands directly after it.
			int pos = 0;
			for (int i = 0; i < parent.getComponentCount(); i++)
			{
				if (parent.getComponent(i) == target)
				{
					pos = i + 1;
				}
			}
			parent.add(tag, pos);
			parent.revalidate();
			parent.repaint();
			labels.add(tag);
		}
	}
}
