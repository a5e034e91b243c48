/*
 * Builds a Swing panel for picking a callout's words: a scrolling list of phrase rows from a
 * PhraseSource, then a text field and two mode buttons. Pressing a row copies its phrase into the
 * field. Rows whose phrase TagList reports as custom also get a forget button, which asks the
 * source to drop the phrase and then rebuilds the list. The chosen mode lives in the mode field,
 * and button colors are recomputed from it plus the hover flags whenever either changes. Each
 * rebuild ends in setFontSize, which restyles everything and caps the list's height to a row count
 * and to the screen.
 */
package com.calnera.bookmap.pipper.window;

import com.calnera.bookmap.pipper.markup2.TagList;
import com.calnera.bookmap.pipper.ui.FontSafe;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;

public final class CalloutPanel extends JPanel {
	private static final long serialVersionUID = 1L;

	public enum CalloutMode { FLOATING, POINTED }

	// Supplies the remembered phrases and the tooltip text.
	public interface PhraseSource {
		/**
		 * Read on each rebuild; a null result leaves the list empty.
		 */
		List<String> getPhrases();
		/**
		 * Called only from a custom row's forget button, just before the list is rebuilt.
		 */
		void forgetPhrase(String phrase);
		/**
		 * Applied to each tooltip text before it is set on the field, the buttons and the rows.
		 */
		String expandText(String text);
	}

	public static final int ROW_LIMIT = 29;
	/**
	 * When there are more rows than this, the viewport height is capped at the summed height of
	 * the first this many rows, and the rest are reached by scrolling.
	 */
	private static final int MAX_VISIBLE_ROWS = TagList.BUILTIN_TAGS.size() + 10;
	// Extra room kept free when capping the list height to the screen.
	private static final int EXTRA_HEIGHT = 48;
	private final PhraseSource source;
	private final Color background, foreground, mutedForeground;
	/**
	 * Both colors are mixes of background toward foreground, at 26% and 12%. floatingColor marks
	 * the selected mode button and a hovered forget button; pointedColor marks a hovered mode
	 * button and a hovered row.
	 */
	private final Color floatingColor, pointedColor;
	private final JLabel heading;
	private final JTextField input;
	private final JPanel phraseList;
	private final JScrollPane scrollPane;
	private final JPanel inputArea;
	private final JButton floatingButton, pointedButton;
	/**
	 * Mirrors the children of phraseList in the same order; reloadPhrases clears and refills both
	 * together.
	 */
	private final List<PhraseRow> rows = new ArrayList<>();
	private CalloutMode mode = CalloutMode.FLOATING;
	/**
	 * Remembered so reloadPhrases can give freshly built rows the current fonts.
	 */
	private int fontSize;
	/**
	 * Hover is kept per button so refreshButtons can recolor both buttons from state alone.
	 */
	private boolean floatingHover, pointedHover;

	public CalloutPanel(PhraseSource source, Color background, Color foreground,
			Color mutedForeground, int fontSize) {
		super(new BorderLayout(0, 6));
		this.source = source;
		this.background = background;
		this.foreground = foreground;
		this.mutedForeground = mutedForeground;
		// Example: black background and white foreground give 255 * 0.26 = 66.3, rounded to (66,
		// 66, 66).
		this.floatingColor = blend(background, foreground, 0.26f);
		this.pointedColor = blend(background, foreground, 0.12f);
		this.fontSize = fontSize;

		setBackground(background);
		setBorder(BorderFactory.createEmptyBorder(6, 8, 6, 8));

		heading = new JLabel("Pick a label or write your own:");
		heading.setForeground(mutedForeground);
		add(heading, BorderLayout.NORTH);

		phraseList = new JPanel();
		phraseList.setLayout(new BoxLayout(phraseList, BoxLayout.Y_AXIS));
		phraseList.setBackground(background);
		scrollPane = new JScrollPane(phraseList,
				ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
				ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		scrollPane.setBorder(BorderFactory.createEmptyBorder());
		scrollPane.getViewport().setBackground(background);
		scrollPane.setBackground(background);
		// Scroll a usable amount per wheel notch.
		scrollPane.getVerticalScrollBar().setUnitIncrement(16);
		add(scrollPane, BorderLayout.CENTER);

		inputArea = new JPanel(new BorderLayout(0, 6));
		inputArea.setBackground(background);
		input = new JTextField(24);
		input.setToolTipText(source.expandText(
				"Write your own observation. Whatever you type is remembered and joins the list above for next time, most recent first."));
		input.addFocusListener(new FocusAdapter() {
			// selectAll is queued to run after the current focus event has been handled.
			@Override public void focusGained(FocusEvent e) {
				// Select the whole text on focus so typing replaces it.
				SwingUtilities.invokeLater(input::selectAll);
			}
		});
		inputArea.add(input, BorderLayout.NORTH);

		JPanel modeRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 2));
		modeRow.setBackground(background);
		floatingButton = createModeButton(modeRow, "Floating box",
				"Place the callout beside the trade. It says what you noticed without pointing at anything in particular.");
		pointedButton = createModeButton(modeRow, "Point to it on the chart",
				"Draw a line from the callout to the exact thing you are describing. After you confirm, click that point on the chart.");
		inputArea.add(modeRow, BorderLayout.SOUTH);
		add(inputArea, BorderLayout.SOUTH);

		// Each click stores the mode and recolors both buttons.
		floatingButton.addActionListener(e -> setModeState(CalloutMode.FLOATING));
		pointedButton.addActionListener(e -> setModeState(CalloutMode.POINTED));
		// The buttons must already exist here, because reloadPhrases ends in setFontSize, which
		// sizes them. setModeState then paints their first colors.
		reloadPhrases();
		setModeState(CalloutMode.FLOATING);
	}

	/**
	 * A null mode falls back to FLOATING.
	 */
	private void setModeState(CalloutMode newMode) {
		mode = newMode != null ? newMode : CalloutMode.FLOATING;
		refreshButtons();
	}

	private void refreshButtons() {
		styleButton(floatingButton, mode == CalloutMode.FLOATING, floatingHover);
		styleButton(pointedButton, mode == CalloutMode.POINTED, pointedHover);
	}

	/**
	 * Selection wins over hover: a selected button gets floatingColor, an unselected hovered one
	 * gets pointedColor, any other gets background. Text is muted unless the button is selected.
	 */
	private void styleButton(JButton button, boolean selected, boolean hover) {
		button.setBackground(selected ? floatingColor
				: hover ? pointedColor : background);
		button.setForeground(selected ? foreground : mutedForeground);
	}

	/**
	 * The button cannot take focus, so clicking it leaves focus where it was. Hover events go
	 * through setHover so that the colors stay derived from state.
	 */
	private JButton createModeButton(JPanel rowPanel, String label, String tip) {
		JButton button = new JButton(label);
		button.setFocusable(false);
		button.setFocusPainted(false);
		button.setOpaque(true);
		button.setBorder(BorderFactory.createEmptyBorder(2, 8, 2, 8));
		button.setToolTipText(source.expandText(tip));
		button.addMouseListener(new MouseAdapter() {
			@Override public void mouseEntered(MouseEvent e) { setHover(button, true); }
			@Override public void mouseExited(MouseEvent e) { setHover(button, false); }
		});
		rowPanel.add(button);
		return button;
	}

	/**
	 * Any other button changes no flag but still triggers a recolor.
	 */
	private void setHover(JButton button, boolean hover) {
		if (button == floatingButton) floatingHover = hover;
		else if (button == pointedButton) pointedHover = hover;
		refreshButtons();
	}

	/**
	 * Rebuilds every row from the source. Duplicate phrases give duplicate rows, and the lookups
	 * below act on the first match. The final setFontSize gives the new rows their fonts and
	 * recomputes the scroll height.
	 */
	private void reloadPhrases() {
		rows.clear();
		phraseList.removeAll();
		List<String> phrases = source.getPhrases();
		if (phrases != null) {
			for (int i = 0; i < phrases.size(); i++) {
				PhraseRow row = new PhraseRow(phrases.get(i));
				rows.add(row);
				phraseList.add(row);
			}
		}
		phraseList.revalidate();
		phraseList.repaint();
		setFontSize(fontSize);
	}

	public String getText() {
		String value = input.getText();
		// Returns the field's text trimmed, or an empty string if it is null.
		return value == null ? "" : value.trim();
	}

	public CalloutMode getMode() {
		return mode;
	}

	public JComponent getInputComponent() {
		return input;
	}

	public void setFontSize(int size) {
		fontSize = size;
		Font mainFont = new Font(Font.SANS_SERIF, Font.PLAIN, size);
		// The small font is two points smaller but never under 9: size 10 gives 9, size 14 gives
		// 12.
		Font smallFont = new Font(Font.SANS_SERIF, Font.PLAIN, Math.max(9, size - 2));
		heading.setFont(smallFont);
		input.setFont(mainFont);
		// Size the input to about 26 characters of the current font instead of
		// a fixed column count.
		input.setColumns(0);
		FontMetrics inputMetrics = input.getFontMetrics(mainFont);
		Insets inputInsets = input.getInsets();
		int inputChrome = inputInsets == null ? 0 : inputInsets.left + inputInsets.right;
		// Example: an 'n' 7px wide with 2px side insets gives 7 * 26 + 4 + 8 = 194px.
		int inputWidth = inputMetrics.charWidth('n') * 26 + inputChrome + 8;
		// Clearing the old preferred size lets the UI report its natural size for the new font.
		// The height follows that size, and the width is never below it.
		input.setPreferredSize(null);
		Dimension inputSize = input.getPreferredSize();
		input.setPreferredSize(new Dimension(Math.max(inputWidth, inputSize.width), inputSize.height));
		input.setMinimumSize(new Dimension(Math.max(inputWidth, inputSize.width), inputSize.height));
		sizeButton(floatingButton, smallFont);
		sizeButton(pointedButton, smallFont);
		// The rows are restyled before updateScrollSize, because that method measures their new
		// preferred heights.
		for (int i = 0; i < rows.size(); i++) {
			rows.get(i).setFonts(mainFont, smallFont);
		}
		updateScrollSize();
		revalidate();
	}

	/**
	 * Example: with rows 20px high and 500px available, 40 rows (800px) are cut to 25 rows
	 * (500px). The scrollbar width is added only when the list is cut, so that rows are not
	 * squeezed. Both sizes are kept at least 1.
	 */
	private void updateScrollSize() {
		Dimension contents = phraseList.getPreferredSize();
		int height = contents.height;
		if (rows.size() > MAX_VISIBLE_ROWS) {
			height = heightOfRows(MAX_VISIBLE_ROWS);
		}
		int available = availableHeight();
		if (available > 0 && height > available) {
			height = heightOfRowsWithin(available);
		}
		int width = contents.width;
		if (height < contents.height) {
			width += scrollPane.getVerticalScrollBar().getPreferredSize().width;
		}
		scrollPane.setPreferredSize(new Dimension(Math.max(1, width), Math.max(1, height)));
	}

	/**
	 * Sums the first count rows, or every row if the list is shorter.
	 */
	private int heightOfRows(int count) {
		int height = 0;
		for (int i = 0; i < count && i < rows.size(); i++) {
			height += rows.get(i).getPreferredSize().height;
		}
		return height;
	}

	/**
	 * Example: with 50px available and 20px rows, two rows fit and this returns 40. If even the
	 * first row is too tall, its height is still returned so that one row shows; an empty list
	 * gives 0.
	 */
	private int heightOfRowsWithin(int available) {
		int height = 0;
		for (int i = 0; i < rows.size(); i++) {
			int rowHeight = rows.get(i).getPreferredSize().height;
			if (height + rowHeight > available) {
				break;
			}
			height += rowHeight;
		}
		if (height == 0 && !rows.isEmpty()) {
			height = rows.get(0).getPreferredSize().height;
		}
		return height;
	}

	/**
	 * Starts from the usable screen height and subtracts the panel insets, the heading, the input
	 * area, 12px for the two 6px layout gaps, and EXTRA_HEIGHT. When headless or on any error it
	 * returns 0, which updateScrollSize treats as no cap.
	 */
	private int availableHeight() {
		try {
			if (GraphicsEnvironment.isHeadless()) {
				// No screen to fit when headless.
				return 0;
			}
			Rectangle bounds = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
			Insets insets = getInsets();
			int chrome = insets == null ? 0 : insets.top + insets.bottom;
			chrome += heading.getPreferredSize().height + inputArea.getPreferredSize().height;
			chrome += 12 + EXTRA_HEIGHT;
			return Math.max(0, bounds.height - chrome);
		} catch (Throwable ignored) {
			return 0;
		}
	}

	/**
	 * The width is the text width plus insets plus 10px, never below the natural width. The
	 * minimum size is set to match, so layouts do not shrink the button. The method is static so
	 * that PhraseRow can use it too.
	 */
	private static void sizeButton(AbstractButton button, Font font) {
		button.setFont(font);
		FontMetrics metrics = button.getFontMetrics(font);
		Insets insets = button.getInsets();
		int horizontalChrome = insets == null ? 0 : insets.left + insets.right;
		int width = metrics.stringWidth(button.getText()) + horizontalChrome + 10;
		button.setPreferredSize(null);
		Dimension size = button.getPreferredSize();
		button.setPreferredSize(new Dimension(Math.max(width, size.width), size.height));
		button.setMinimumSize(new Dimension(Math.max(width, size.width), size.height));
	}

	/**
	 * A ratio of 0 gives a and 1 gives b; alpha is not carried over.
	 */
	private static Color blend(Color a, Color b, float ratio) {
		int red = Math.round(a.getRed() + (b.getRed() - a.getRed()) * ratio);
		int green = Math.round(a.getGreen() + (b.getGreen() - a.getGreen()) * ratio);
		int blue = Math.round(a.getBlue() + (b.getBlue() - a.getBlue()) * ratio);
		return new Color(red, green, blue);
	}

	/**
	 * Returns a new list of phrases in display order.
	 */
	public List<String> getPhrases() {
		List<String> phrases = new ArrayList<>();
		for (int i = 0; i < rows.size(); i++) phrases.add(rows.get(i).phrase);
		return phrases;
	}

	/**
	 * Answers for the first row whose phrase matches; a phrase that is not listed gives false.
	 */
	public boolean hasShortcut(String phrase) {
		for (int i = 0; i < rows.size(); i++) {
			if (rows.get(i).phrase.equals(phrase)) return rows.get(i).forgetButton != null;
		}
		return false;
	}

	/**
	 * Reads the mode from the painted colors rather than the mode field. It returns null unless
	 * exactly one button shows floatingColor, for example when background equals foreground, so
	 * all the shades coincide and both buttons match.
	 */
	public CalloutMode getActiveMode() {
		List<CalloutMode> active = new ArrayList<>();
		if (floatingButton.getBackground().equals(floatingColor))
			active.add(CalloutMode.FLOATING);
		if (pointedButton.getBackground().equals(floatingColor))
			active.add(CalloutMode.POINTED);
		return active.size() == 1 ? active.get(0) : null;
	}

	/**
	 * The two mode buttons come first, then the forget buttons in row order.
	 */
	public List<AbstractButton> getButtons() {
		List<AbstractButton> buttons = new ArrayList<>();
		buttons.add(floatingButton);
		buttons.add(pointedButton);
		for (int i = 0; i < rows.size(); i++) {
			if (rows.get(i).forgetButton != null) buttons.add(rows.get(i).forgetButton);
		}
		return buttons;
	}

	public JTextField getTextField() {
		return input;
	}

	/**
	 * The heading comes first, then each row's label in order.
	 */
	public List<JLabel> getLabels() {
		List<JLabel> labels = new ArrayList<>();
		labels.add(heading);
		for (int i = 0; i < rows.size(); i++) labels.add(rows.get(i).label);
		return labels;
	}

	public Dimension getViewportSize() {
		// This is the visible part of the list, not its full height.
		return scrollPane.getViewport().getExtentSize();
	}

	public List<Dimension> getRowSizes() {
		List<Dimension> sizes = new ArrayList<>();
		for (int i = 0; i < rows.size(); i++) {
			PhraseRow row = rows.get(i);
			Dimension size = new Dimension(row.getWidth(), row.getHeight());
			// Before the first layout a row has zero size, so its preferred size is reported
			// instead.
			if (size.width <= 0 || size.height <= 0) size = row.getPreferredSize();
			sizes.add(size);
		}
		return sizes;
	}

	/**
	 * Clicks the forget button of the first matching custom row, which forgets the phrase and
	 * rebuilds the list. It does nothing for built-in or unlisted phrases.
	 */
	public void usePhrase(String phrase) {
		for (int i = 0; i < rows.size(); i++) {
			if (rows.get(i).phrase.equals(phrase) && rows.get(i).forgetButton != null) {
				rows.get(i).forgetButton.doClick();
				return;
			}
		}
	}

	/**
	 * Fills the field only when the phrase is listed.
	 */
	public void fillPhrase(String phrase) {
		for (int i = 0; i < rows.size(); i++) {
			if (rows.get(i).phrase.equals(phrase)) {
				input.setText(phrase);
				return;
			}
		}
	}

	/**
	 * doClick runs the button's listeners. Any value other than POINTED, null included, selects
	 * FLOATING.
	 */
	public void selectMode(CalloutMode mode) {
		if (mode == CalloutMode.POINTED) pointedButton.doClick();
		else floatingButton.doClick();
	}

	/**
	 * A single line of the list: the phrase label plus, for custom phrases, a forget button.
	 */
	private final class PhraseRow extends JPanel {
		private static final long serialVersionUID = 1L;

		private final String phrase;
		private final JLabel label;
		private final JButton forgetButton;
		private boolean rowHovered;
		private boolean forgetHovered;

		PhraseRow(String phrase) {
			super(new FlowLayout(FlowLayout.LEFT, 4, 1));
			this.phrase = phrase;
			setBackground(background);
			setAlignmentX(Component.LEFT_ALIGNMENT);
			label = new JLabel(phrase);
			label.setForeground(foreground);
			label.setToolTipText(source.expandText(
					"Use \"" + phrase + "\" as this callout's words."));
			add(label);

			if (TagList.isCustomTag(phrase)) {
				forgetButton = new JButton(FontSafe.displayableOr(getFont(), "×", "x"));
				forgetButton.setFocusable(false);
				forgetButton.setFocusPainted(false);
				forgetButton.setOpaque(true);
				forgetButton.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));
				forgetButton.setToolTipText(source.expandText(
						"Forget \"" + phrase
								+ "\". Any callout you already wrote with these words keeps them — this only removes the shortcut."));
				// The rebuild discards this row itself. The whole panel is repainted because the
				// list height may change.
				forgetButton.addActionListener(e -> {
					source.forgetPhrase(phrase);
					reloadPhrases();
					CalloutPanel.this.repaint();
				});
				forgetButton.addMouseListener(new MouseAdapter() {
					@Override public void mouseEntered(MouseEvent e) { forgetHovered = true; updateColors(); }
					@Override public void mouseExited(MouseEvent e) { forgetHovered = false; updateColors(); }
				});
				add(forgetButton);
			} else {
				forgetButton = null;
			}

			// The same listener goes on the row and on its label, so a press on the text works
			// like a press in the row's gaps. A press fills the field and focuses it, and the
			// field's focus listener then selects the text.
			MouseAdapter rowMouse = new MouseAdapter() {
				@Override public void mousePressed(MouseEvent e) {
					input.setText(phrase);
					input.requestFocusInWindow();
				}
				@Override public void mouseEntered(MouseEvent e) { rowHovered = true; updateColors(); }
				@Override public void mouseExited(MouseEvent e) { rowHovered = false; updateColors(); }
			};
			addMouseListener(rowMouse);
			label.addMouseListener(rowMouse);
			updateColors();
		}

		/**
		 * A hovered row turns pointedColor. A hovered forget button turns floatingColor, with its
		 * text brightened.
		 */
		private void updateColors() {
			setBackground(rowHovered ? pointedColor : background);
			if (forgetButton != null) {
				forgetButton.setBackground(forgetHovered ? floatingColor : background);
			}
			if (forgetButton != null) {
				forgetButton.setForeground(forgetHovered ? foreground : mutedForeground);
			}
		}

		/**
		 * The label takes the main font, while the forget button takes the small font and is
		 * resized to fit it.
		 */
		void setFonts(Font mainFont, Font smallFont) {
			label.setFont(mainFont);
			if (forgetButton != null) {
				sizeButton(forgetButton, smallFont);
			}
		}
	}
}
