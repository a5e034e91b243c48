/*
 * Builds a Swing panel that shows opening-context results as a toggle and a coverage line above a
 * scroll pane of stacked per-grouping tables. showContext buckets the sorted entries by group in
 * GROUP_TITLES order and caps the rows shown across all groups together. It then builds one
 * heading and table per non-empty group, fits the columns and reapplies font size and theme. The
 * toggle's selection shows or hides the scroll pane, which is this panel's second child after the
 * header. The toggle text is rewrapped to the header's width and cached by width, font and text,
 * so repeated layouts recompute it only when one of these changes.
 */
package com.calnera.bookmap.pipper.analytics.chart;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Insets;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.table.AbstractTableModel;

import com.calnera.bookmap.pipper.ui.FontSafe;
import com.calnera.bookmap.pipper.ui.HoverTips;
import com.calnera.bookmap.pipper.ui.HtmlLabels;
import com.calnera.bookmap.pipper.ui.HtmlWrap;

/**
 * The Analytics report view of the opening-context results. Each grouping gets its own heading and
 * its own table with its own header row, stacked inside a vertical scroll pane below an
 * expand/collapse toggle and a coverage line.
 */
public final class OpeningContextPanel extends JPanel {

	/** Maps each group value read from the data to its heading, in the order the headings appear. */
	private static final Map<String, String> GROUP_TITLES = new LinkedHashMap<>();
	static {
		// Insertion order sets the heading order; an entry whose group is not one of these exact
		// keys is skipped in showContext.
		GROUP_TITLES.put("Bias", "By bias");
		GROUP_TITLES.put("Day type", "By instrument and opening day type");
		GROUP_TITLES.put("Session", "By session");
		GROUP_TITLES.put("Balance", "By balance");
		GROUP_TITLES.put("Nearest level", "By nearest level");
		GROUP_TITLES.put("Context market", "By instrument");
		GROUP_TITLES.put("Source", "Context source");
		GROUP_TITLES.put("Market × setup × day type", "By instrument, setup and opening day type");
	}

	/**
	 * One shared cap across every grouping, not per grouping.
	 */
	private static final int MAX_ROWS = 500;

	/** The expand/collapse control; its text comes from FontSafe.disclosureLabel. */
	private final JToggleButton expandToggle = new JToggleButton();
	private final JLabel coverageLabel = new JLabel() {
		/** Reports zero preferred width so a long coverage line cannot widen the panel. */
		@Override
		public Dimension getPreferredSize() {
			// Keeps the normal preferred height so the coverage line still reserves its vertical
			// space.
			Dimension d = super.getPreferredSize();
			d.width = 0;
			return d;
		}
	};
	/** Holds one heading + table per grouping, stacked vertically. */
	private final JPanel groupsPanel = new JPanel();
	/**
	 * Tables in the order they were added; rebuilt on each showContext and read by getTotalRows
	 * and fitTableColumns.
	 */
	private final List<JTable> tables = new ArrayList<>();
	private final Consumer<Boolean> expansionListener;
        private final StatHelpTooltips accessibilityNamer;
	private final int fontSize;
	private final Theme palette;
	/**
	 * With lastFont and lastText starting as null, the first updateToggleText call always computes
	 * and sets the text.
	 */
	private int lastWidth = -1;
	private Font lastFont;
	private String lastText;

	/** Creates the panel with its own StatHelpTooltips. */
	public OpeningContextPanel(int fontSize, boolean expandedOnOpen, Consumer<Boolean> onExpansionChanged,
			Color background, Color foreground) {
		// Delegates to the full constructor with a new StatHelpTooltips(true).
		this(fontSize, expandedOnOpen, onExpansionChanged, background, foreground, new StatHelpTooltips(true));
	}

	public OpeningContextPanel(int fontSize, boolean expandedOnOpen, Consumer<Boolean> onExpansionChanged,
			Color background, Color foreground, StatHelpTooltips labelTips) {
		super(new BorderLayout(0, 4));
		this.expansionListener = onExpansionChanged;
                this.accessibilityNamer = labelTips;
		this.fontSize = fontSize;
		coverageLabel.setName("analyticsContextCoverage");
		groupsPanel.setName("analyticsContextGroups");
		labelTips.attach(coverageLabel, "Coverage");

		setOpaque(true);
		setBackground(background);
		expandToggle.setFont(expandToggle.getFont().deriveFont((float) fontSize));
		coverageLabel.setFont(coverageLabel.getFont().deriveFont((float) fontSize));
		groupsPanel.setLayout(new BoxLayout(groupsPanel, BoxLayout.Y_AXIS));
		groupsPanel.setOpaque(false);
		groupsPanel.getAccessibleContext().setAccessibleName("Results by opening context");
                labelTips.attach(groupsPanel, "Context");
		groupsPanel.getAccessibleContext().setAccessibleDescription(
				"One table for each grouping, each under its own heading and header row.");

		// setSelected fires no ActionEvent, so the initial state does not call onExpansionChanged;
		// the refreshExpansion at the end applies it.
		expandToggle.setSelected(expandedOnOpen);
		expandToggle.getAccessibleContext().setAccessibleName("Opening context results expanded");
		// The panel is updated before the callback receives the new state; a null callback is
		// allowed.
		expandToggle.addActionListener(e -> {
			refreshExpansion();
			if (onExpansionChanged != null) {
				onExpansionChanged.accept(expandToggle.isSelected());
			}
		});
		JPanel header = new JPanel(new BorderLayout(0, 4));
		header.setOpaque(false);
		header.add(expandToggle, BorderLayout.NORTH);
		header.add(coverageLabel, BorderLayout.CENTER);
		add(header, BorderLayout.NORTH);
		HtmlLabels.autoFit(coverageLabel);
		// The toggle's wrap width comes from the header, so resizing the header must rewrap the
		// text.
		header.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				updateToggleText();
			}
		});
		// A new font changes the text metrics, so the wrapping must be redone.
		expandToggle.addPropertyChangeListener("font", event -> updateToggleText());

		JScrollPane scroll = new JScrollPane(groupsPanel,
				JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		// A fixed-size browse area: collapsing/expanding never changes the panel's width, and the
		// tables scroll inside it rather than pushing the panel wider.
		scroll.setPreferredSize(new Dimension(420, Math.max(150, (fontSize + 10) * 7)));
		scroll.getViewport().setOpaque(false);
		scroll.setOpaque(false);
		add(scroll, BorderLayout.CENTER);

		// Recursively resizes every descendant, including the header and the scroll pane, before
		// the theme is applied.
		applyFontSize(this, fontSize);
		this.palette = Theme.forBackground(background);
		ThemeApplier.applyTheme(this, palette);
		// Called last because it hides or shows component index 1, which exists only once the
		// scroll pane has been added.
		refreshExpansion();
	}

	/** Whether the results are currently expanded. */
	public boolean isExpanded() {
		return expandToggle.isSelected();
	}

	/**
	 * Fills the panel from the summary's entries: one titled table per grouping, in a fixed order.
	 * At most MAX_ROWS rows are shown. A null summary clears the tables.
	 */
	public void showContext(Curves.ContextSummary summary) {
		// Clearing first means repeated calls replace the old tables instead of stacking new ones
		// under them.
		groupsPanel.removeAll();
		tables.clear();
		String coverage;
		if (summary == null) {
			coverage = "No opening context to show yet.";
		} else {
			// A trade appears in every grouping it carries.
			Map<String, List<Curves.ContextEntry>> byGroup = new LinkedHashMap<>();
			int shown = 0;
			int total = 0;
			// Pre-creating every list makes the table order follow GROUP_TITLES no matter how the
			// entries are ordered.
			for (String group : GROUP_TITLES.keySet()) {
				byGroup.put(group, new ArrayList<>());
			}
			// The sorted order decides which entries survive the cap.
			for (Curves.ContextEntry entry : Curves.sortedEntries(summary.getEntries())) {
				List<Curves.ContextEntry> target = byGroup.get(entry.getGroup());
				if (target == null) {
					continue;
				}
				// Counts every recognised entry, including those dropped by the cap. For example,
				// with 520 entries the first 500 are shown, and 520 > 500 adds the truncation
				// note.
				total++;
				if (shown < MAX_ROWS) {
					target.add(entry);
					shown++;
				}
			}
			// Groups left empty, whether by the data or by the cap, get no heading.
			for (Map.Entry<String, List<Curves.ContextEntry>> group : byGroup.entrySet()) {
				if (!group.getValue().isEmpty()) {
					addGroup(GROUP_TITLES.get(group.getKey()), group.getValue());
				}
			}
			int legacy = summary.getOldFormatCount();
			// For example, 30 trades with context and 25 with an instrument gives 5 trades
			// reported as having no instrument or day type; zero or less adds no sentence.
			int matchedFields = summary.getTradesWithContext() - summary.getTradesWithInstrument();
			// Each optional sentence is passed as an empty string when its condition does not
			// hold.
			coverage = ReportFormat.joinWords("Results by instrument, setup and opening day type for "
					+ summary.getTradesWithContext() + " of "
					+ ReportFormat.formatTrades(summary.getTotalTrades()) + " with opening context.",
					legacy > 0 ? ReportFormat.formatTrades(legacy)
							+ (legacy == 1 ? " has" : " have")
							+ " opening context in an older format this table cannot read." : "",
					matchedFields > 0 ? ReportFormat.formatTrades(matchedFields)
							+ " with opening context " + (matchedFields == 1 ? "has" : "have")
							+ " no instrument or day type." : "",
					total > MAX_ROWS ? Curves.truncationNote(Curves.sortedEntries(summary.getEntries()),
							MAX_ROWS) : "",
					"A trade can appear once in each grouping.");
		}
		HtmlLabels.updateText(coverageLabel, coverage);
		// Rescales the newly built headings and tables; deriveFont(float) changes only the size,
		// so the bold headings keep their style.
		applyFontSize(groupsPanel, fontSize);
		// Columns are fitted after the font change so the metrics match the final font.
		for (JTable table : tables) {
			fitTableColumns(table);
		}
		// Reapplied because the headings and tables built above did not exist when the theme was
		// first applied.
		ThemeApplier.applyTheme(this, palette);
		revalidate();
		repaint();
	}

	/** Adds one grouping's heading and its own table — each table has a single, correct header row. */
	private void addGroup(String title, List<Curves.ContextEntry> entries) {
		JLabel heading = new JLabel(title);
		heading.setFont(heading.getFont().deriveFont(Font.BOLD, fontSize));
		heading.setAlignmentX(JLabel.LEFT_ALIGNMENT);
		heading.setName("analyticsContextHeading:" + title);
		// Only headings after the first get a top gap, for example 6 pixels at fontSize 12.
		heading.setBorder(BorderFactory.createEmptyBorder(tables.isEmpty() ? 0 : fontSize / 2, 0, 2, 0));

		JTable table = new HoverTips.HoverTable(new ContextTableModel(entries));
		// Only the first table gets the plain name; later ones carry their title.
		table.setName(tables.isEmpty() ? "analyticsContextTable" : "analyticsContextTable:" + title);
		table.setFont(table.getFont().deriveFont((float) fontSize));
		table.setRowHeight(Math.max(table.getRowHeight(), fontSize + 10));
		table.getTableHeader().setFont(table.getTableHeader().getFont().deriveFont((float) fontSize));
		table.getTableHeader().setReorderingAllowed(false);
		// Keeps the widths set by fitTableColumns; wide tables then scroll horizontally in the
		// outer scroll pane.
		table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		table.getAccessibleContext().setAccessibleName("Opening context results " + title.toLowerCase(Locale.ROOT));
		table.getAccessibleContext().setAccessibleDescription(
				title + ": each row with its own trade count");
		accessibilityNamer.attach(table, "Context");

		JPanel wrapper = new JPanel(new BorderLayout());
		wrapper.setOpaque(false);
		wrapper.setAlignmentX(JPanel.LEFT_ALIGNMENT);
		// The table is not inside its own JScrollPane, so its header is not shown automatically
		// and is placed explicitly above it.
		wrapper.add(table.getTableHeader(), BorderLayout.NORTH);
		wrapper.add(table, BorderLayout.CENTER);

		groupsPanel.add(heading);
		groupsPanel.add(wrapper);
		tables.add(table);
	}

	/** The number of displayed rows across every grouping. */
	public int getTotalRows() {
		int total = 0;
		for (JTable table : tables) {
			total += table.getRowCount();
		}
		return total;
	}

	/** The coverage line's screen-reader name. */
	public String getCoverageName() {
		return coverageLabel.getAccessibleContext().getAccessibleName();
	}

	/** Applies the expanded/collapsed state: updates the toggle text and shows or hides the results area. */
	private void refreshExpansion() {
		updateToggleText();
		// Index 1 is the scroll pane; the guard covers calls made before it is added.
		if (getComponentCount() > 1) {
			getComponent(1).setVisible(expandToggle.isSelected());
		}
		revalidate();
	}

	@Override
	public void doLayout() {
		// Refreshes the wrapped text before layout so the toggle's preferred size matches the text
		// it will show.
		updateToggleText();
		super.doLayout();
	}

	private void updateToggleText() {
		String accessibleText = FontSafe.disclosureLabel(expandToggle, expandToggle.isSelected(),
				"Opening context results");
		Container parent = expandToggle.getParent();
		// The parent is normally the header panel; before the toggle is added, this panel's own
		// size and insets are used.
		Insets parentInsets = parent == null ? getInsets() : parent.getInsets();
		Insets buttonInsets = expandToggle.getInsets();
		int sourceWidth = parent == null ? getWidth() : parent.getWidth();
		int width = sourceWidth - parentInsets.left - parentInsets.right;
		// Recomputes only when the width, the font or the unwrapped label has changed since the
		// last call.
		if (width != lastWidth || !Objects.equals(expandToggle.getFont(), lastFont)
				|| !accessibleText.equals(lastText)) {
			// A width of zero or less means no layout has happened yet, so the unwrapped text is
			// used; otherwise the text is wrapped to the width minus the button insets and a
			// 4-pixel margin.
			String displayText = width <= 0 ? accessibleText : HtmlWrap.wrapHtml(accessibleText,
					expandToggle.getFontMetrics(expandToggle.getFont()),
					width - buttonInsets.left - buttonInsets.right - 4);
			// Leaves the toggle untouched when the wrapped text is already current.
			if (!displayText.equals(expandToggle.getText())) {
				expandToggle.setText(displayText);
			}
			lastWidth = width;
			lastFont = expandToggle.getFont();
			lastText = accessibleText;
		}
	}

	/** Sizes the row height and each column to fit its header and values. */
	private void fitTableColumns(JTable table) {
		FontMetrics headerMetrics = table.getTableHeader().getFontMetrics(table.getTableHeader().getFont());
		FontMetrics bodyMetrics = table.getFontMetrics(table.getFont());
		// For example, a body font height of 15 gives 15 + 8 = 23, which beats 12 + 10 = 22 at
		// fontSize 12.
		table.setRowHeight(Math.max(bodyMetrics.getHeight() + 8, fontSize + 10));
		for (int i = 0; i < table.getColumnCount(); i++) {
			// Each column starts at its header width plus padding, then widens to its longest
			// cell; every row is measured, so the cost grows with the number of rows shown.
			int width = headerMetrics.stringWidth(table.getColumnName(i)) + fontSize + 12;
			for (int row = 0; row < table.getRowCount(); row++) {
				width = Math.max(width, bodyMetrics.stringWidth(String.valueOf(table.getValueAt(row, i))) + fontSize + 12);
			}
			// Setting the minimum as well stops the column being squeezed below the fitted width.
			table.getColumnModel().getColumn(i).setMinWidth(width);
			table.getColumnModel().getColumn(i).setPreferredWidth(width);
		}
	}

	/**
	 * Walks every descendant and resizes each component that has a font, keeping its style.
	 */
	private static void applyFontSize(Container container, int size) {
		for (Component component : container.getComponents()) {
			if (component.getFont() != null) {
				component.setFont(component.getFont().deriveFont((float) size));
			}
			if (component instanceof Container) {
				applyFontSize((Container) component, size);
			}
		}
	}

	/** A compact table model over aggregate entries. Columns with no samples show a dash. */
	private static final class ContextTableModel extends AbstractTableModel {
		/**
		 * The order must match the cases in getValueAt; the default case serves the last column.
		 */
		private static final String[] COLUMN_NAMES = {
			"Group", "Trades", "Win rate", "Total P&L", "Avg per trade", "Avg R", "Reached risk-neutral"
		};

		/**
		 * The list passed in is used as given, without copying.
		 */
		private final List<Curves.ContextEntry> trades;

		ContextTableModel(List<Curves.ContextEntry> trades) {
			this.trades = trades;
		}

		@Override
		public int getRowCount() {
			return trades.size();
		}

		@Override
		public int getColumnCount() {
			return COLUMN_NAMES.length;
		}

		@Override
		public String getColumnName(int column) {
			return COLUMN_NAMES[column];
		}

		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			Curves.ContextEntry entry = trades.get(rowIndex);
			switch (columnIndex) {
			case 0:
				// Entries without a setup are shown as Untagged.
				return Curves.label(entry).replace(" · (no setup) · ", " · Untagged · ");
			case 1:
				return Integer.toString(entry.getTradeCount());
			case 2:
				// A row with no trades shows a dash rather than a rate.
				return entry.getTradeCount() == 0 ? "—" : ReportFormat.formatPercent(entry.getWinRate());
			case 3:
				return entry.getPnlSamples() == 0 ? "—"
						: ReportFormat.formatMoney(entry.getTotalPnl()) + (entry.getPnlSamples()
								< entry.getTradeCount() ? " from " + ReportFormat.formatTrades(entry.getPnlSamples()) : "");
			case 4:
				return entry.getPnlSamples() == 0 ? "—" : ReportFormat.formatMoney(entry.getAveragePnl());
			case 5:
				// Same rule as P&L: the R sample count is shown when it is below the trade count.
				return entry.getRSamples() == 0 ? "—" : ReportFormat.formatR(entry.getAverageR())
						+ (entry.getRSamples() < entry.getTradeCount()
								? " from " + ReportFormat.formatTrades(entry.getRSamples()) : "");
			default:
				// For example, 3 reached out of 4 shows the rate followed by "(3 of 4)"; a count
				// of zero shows a dash.
				return entry.getRiskNeutralCount() == 0 ? "—" : ReportFormat.formatPercent(entry.getRiskNeutralRate())
						+ " (" + entry.getRiskNeutralReached() + " of " + entry.getRiskNeutralCount() + ")";
			}
		}
	}
}
