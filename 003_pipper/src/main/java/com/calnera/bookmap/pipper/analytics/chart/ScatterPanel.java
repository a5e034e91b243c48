/*
 * Draws a ScatterModel in a Swing panel: a frame with R labels on the left and minute labels
 * below, the dots of one thinned grid, and wrapped coverage text under the plot. doLayout computes
 * the plot rectangle, picks the grid for that size and sets the coverage text; setModel calls it
 * directly, and painting and hover read what it cached. Hover maps the mouse into the model's
 * normalized space and asks for the nearest point. The tooltip shows only when that dot is within
 * one text line of the pointer.
 */
package com.calnera.bookmap.pipper.analytics.chart;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JToolTip;

import com.calnera.bookmap.pipper.ui.HoverTips;

/** Compact, CPU-drawn plot of holding time against R result. */
public final class ScatterPanel extends JPanel {
	private ScatterModel model;
	private final Color frameColor;
	private final JTextArea coverageText;
	private String hoverText;
	private Rectangle plotBounds = new Rectangle();
	private List<ScatterModel.ScatterPoint> visiblePoints = List.of();

	public ScatterPanel(int fontPoints, Color textColor, Color frameColor) {
		HoverTips.setWindowBounds(this, true);
		setName("analyticsHoldScatter");
		setFont(getFont().deriveFont((float) fontPoints));
		setForeground(textColor);
		this.frameColor = frameColor;
		setOpaque(false);
		// An empty tooltip text registers the panel with Swing's tooltip manager, so
		// getToolTipText(MouseEvent) is asked on each hover and supplies the real text.
		setToolTipText("");
		setLayout(null);
		coverageText = EquityCurvePanel.createTextArea("analyticsHoldScatterCoverage",
				"Waiting for the current Stats.", 0, frameColor, fontPoints);
		add(coverageText);
		getAccessibleContext().setAccessibleName("Time held and R result");
	}

	public void setModel(ScatterModel model) {
		this.model = model;
		// Clearing hoverText keeps a tooltip from the old model from showing.
		hoverText = null;
		getAccessibleContext().setAccessibleDescription(model == null
				? "Waiting for the current Stats."
				: ReportFormat.joinWords(model.getAxisNote(), model.getSummary()));
		doLayout();
		revalidate();
		repaint();
	}

	public ScatterModel getModel() {
		return model;
	}

	@Override
	public JToolTip createToolTip() {
		return StatHelpTooltips.createTooltip(this);
	}

	@Override
	public Point getToolTipLocation(MouseEvent event) {
		// Refresh the hover text for this mouse position before placing the tip.
		getToolTipText(event);
		return StatHelpTooltips.tooltipPosition(this, event);
	}

	@Override
	public String getToolTipText() {
		return HoverTips.isQueryEnabled(this) ? hoverText : null;
	}

	@Override
	public Dimension getPreferredSize() {
		FontMetrics metrics = getFontMetrics(getFont());
		// Width follows the parent when it has one, otherwise the title width plus two lines.
		// Height is ten text lines plus the coverage text at that width.
		int width = getParent() != null && getParent().getWidth() > 0
				? getParent().getWidth()
				: metrics.stringWidth("Time held and R result") + metrics.getHeight() * 2;
		return new Dimension(width,
				metrics.getHeight() * 10 + coverageHeight(width));
	}

	@Override
	public Dimension getMinimumSize() {
		return new Dimension(1, getFontMetrics(getFont()).getHeight() * 8);
	}

	public Rectangle getPlotBounds() {
		return new Rectangle(plotBounds);
	}

	private Rectangle computePlotBounds() {
		FontMetrics metrics = getFontMetrics(getFont());
		int leftInset = (model == null ? metrics.stringWidth("—")
			// Reserve both Y labels, not only the current maximum: top and
			// bottom must share one plot frame even when their text widths differ.
			: Math.max(metrics.stringWidth(model.getMinRLabel()),
				metrics.stringWidth(model.getMaxRLabel())))
			+ metrics.getHeight();
		int top = metrics.getHeight();
		int right = metrics.getHeight();
		// The bottom inset holds two lines for the minute labels and gap, plus the coverage text
		// at the current width.
		int bottom = metrics.getHeight() * 2 + coverageHeight(Math.max(1, getWidth()));
		return new Rectangle(leftInset, top, Math.max(1, getWidth() - leftInset - right),
				Math.max(1, getHeight() - top - bottom));
	}

	private String coverageMessage(int visibleCount) {
		if (model == null)
			return "Waiting for the current Stats.";
		if (model.size() == 0)
			return ReportFormat.joinWords(new String[] {"No trades to plot.", model.getAxisNote(),
					model.getSummary()});
		return ReportFormat.joinWords(new String[] {model.getAxisNote(), model.getSummary(),
				visibleCount < model.size()
						? "Nearby trades share a dot; hover shows the nearest trade." : ""});
	}

	private int coverageHeight(int width) {
		// coverageMessage(0) gives the longest message. For a non-empty model, zero is below
		// model.size(), so the shared-dot sentence is included and the reserved height never falls
		// short when it appears.
		JTextArea measurer = EquityCurvePanel.createTextArea(null,
				coverageMessage(0), 0, frameColor, getFont().getSize());
		measurer.setFont(coverageText.getFont());
		return EquityCurvePanel.measureTextArea(measurer, measurer, Math.max(1, width));
	}

	@Override
	public void doLayout() {
		plotBounds = computePlotBounds();
		Rectangle sample = plotBounds;
		// The grid is picked from the plot's pixel size, so a larger plot shows more cells and
		// more dots.
		visiblePoints = model == null ? List.of() : model.gridFor(gridSizeFor(sample));
		coverageText.setText(coverageMessage(visiblePoints.size()));
		int gap = getFontMetrics(getFont()).getHeight() * 2;
		// The text starts two lines below the frame, below the minute labels, and fills the
		// remaining height.
		int textTop = sample.y + sample.height + gap;
		coverageText.setBounds(0, textTop, getWidth(), Math.max(1, getHeight() - textTop));
	}

	/** Current number of deterministic source samples drawn on screen. */
	public int visibleCount() {
		return visiblePoints.size();
	}

	// Grid cells are about half a text line; the plot's shorter side picks the grid.
	private int gridSizeFor(Rectangle sample) {
		// With 16-pixel lines a cell is 8 pixels. A 300 by 200 plot gives 200 / 8 = 25, which
		// picks the 32-cell grid.
		int point = Math.max(1, getFontMetrics(getFont()).getHeight() / 2);
		int basis = Math.min(sample.width, sample.height) / point;
		return basis <= 16 ? 16 : basis <= 32 ? 32 : 64;
	}

	@Override
	public String getToolTipText(MouseEvent event) {
		if (!HoverTips.isQueryEnabled(this))
			return null;
		// Reset first, so an early return leaves no stale text for getToolTipText().
		hoverText = null;
		if (model == null)
			return null;
		Rectangle sample = getPlotBounds();
		if (!sample.contains(event.getPoint()))
			return null;
		double normalizedX = (event.getX() - sample.x) / (double) sample.width;
		// Screen y grows downward while normalized y grows upward, so y is flipped: the top edge
		// maps to 1 and the bottom to 0.
		double normalizedY = 1d - (event.getY() - sample.y) / (double) sample.height;
		// The search covers every model point, not only the drawn grid, so hover can name a trade
		// that shares a dot.
		ScatterModel.ScatterPoint nearest = model.nearest(normalizedX, normalizedY,
				sample.width, sample.height);
		if (nearest == null)
			return null;
		double deltaX = event.getX() - sample.x - nearest.getX() * sample.width;
		double deltaY = event.getY() - sample.y - (1d - nearest.getY()) * sample.height;
		int radius = getFontMetrics(getFont()).getHeight();
		// The tooltip is kept only when the pointer is within one line height, in pixels, of the
		// point found.
		hoverText = deltaX * deltaX + deltaY * deltaY <= radius * radius
				? nearest.getTooltip() : null;
		return hoverText;
	}

	@Override
	protected void paintComponent(Graphics context) {
		super.paintComponent(context);
		// Drawing on a copy keeps the rendering hint off the caller's Graphics; the finally block
		// disposes the copy even on the early return.
		Graphics2D g = (Graphics2D) context.create();
		try {
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			Rectangle plot = getPlotBounds();
			FontMetrics metrics = g.getFontMetrics();
			g.setColor(frameColor);
			if (model == null || model.size() == 0)
				return;
			g.drawRect(plot.x, plot.y, plot.width, plot.height);
			// Maximum R at the top, minimum R at the bottom.
			g.drawString(model.getMaxRLabel(), 0, plot.y + metrics.getAscent());
			g.drawString(model.getMinRLabel(), 0, plot.y + plot.height);
			// The minimum minute label is left-aligned at the frame's left edge and the maximum is
			// right-aligned at its right edge, one line below the frame.
			g.drawString(model.getMinLabel(), plot.x, plot.y + plot.height + metrics.getHeight());
			String maximum = model.getMaxMinutesLabel();
			g.drawString(maximum, plot.x + plot.width - metrics.stringWidth(maximum),
					plot.y + plot.height + metrics.getHeight());
			List<ScatterModel.ScatterPoint> points = visiblePoints;
			g.setColor(getForeground());
			// Dots are a fifth of a line high, but at least 2 pixels, and centred on the scaled
			// position.
			int size = Math.max(2, metrics.getHeight() / 5);
			for (ScatterModel.ScatterPoint point : points) {
				int x = plot.x + (int) Math.round(point.getX() * plot.width);
				int y = plot.y + (int) Math.round((1d - point.getY()) * plot.height);
				g.fillOval(x - size / 2, y - size / 2, size, size);
			}
		} finally {
			g.dispose();
		}
	}
}
