package com.calnera.bookmap.pipper.screenshot;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.util.function.Consumer;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.text.JTextComponent;

import com.calnera.bookmap.pipper.capture.GifRecorder;
import com.calnera.bookmap.pipper.ui.FontSafe;
import com.calnera.bookmap.pipper.ui.PlaceholderComboBox;
import com.calnera.bookmap.pipper.ui.SettingsPanel;
import com.calnera.bookmap.pipper.ui.ThemeColors;

/** Asks for the settings of a Replay GIF recording. */
public final class RecordDialog {
  private RecordDialog() {}

  /** Shows the recording settings prompt; returns null when it is cancelled. */
  public static GifRecorder.CaptureSettings showRecordDialog(Component owner, Consumer<JTextComponent> applyBookmapFont) {
    // Without an owner the look-and-feel label font is used, falling back to a 13-point dialog
    // font.
    Font font = owner == null ? UIManager.getFont("Label.font") : owner.getFont();
    if (font == null) font = new Font(Font.DIALOG, Font.PLAIN, 13);
    FontMetrics metrics = owner == null ? new JLabel().getFontMetrics(font) : owner.getFontMetrics(font);
    // The panel is twice as wide as the widest field label.
    int desiredWidth = SwingUtilities.computeStringWidth(metrics, "Maximum output size") * 2;
    SettingsPanel content = SettingsPanel.createFixedWidth(ThemeColors.DEFAULT, font, desiredWidth);
    final JLabel notice = content.addMutedText("Record only this visible Bookmap Replay chart. This does not record trades. "
        + "After OK, drag a box on the chart around the area to record. Keep the chart visible and unchanged. "
        + "Stop saves the clip; Cancel discards this recording.");
    // Frame rate is 1..10 (default 5) and duration is 1..30 seconds (default 10).
    JSpinner frameRate = createSpinner(5, 1, 10);
    JSpinner duration = createSpinner(10, 1, 30);
    PlaceholderComboBox size = new PlaceholderComboBox<>(new String[] { "640 x 360", "960 x 540", "1280 x 720" });
    // Defaults to 1280 x 720.
    size.setSelectedIndex(2);
    addLabeledField(content, "Frames per second", frameRate);
    addLabeledField(content, "Maximum seconds", duration);
    addLabeledField(content, "Maximum output size", size);
    applyFontRecursively(content, applyBookmapFont, font);
    JScrollPane scrollPane = SettingsPanel.wrapInScrollPane(content);
    // Uses the owner's screen when known, otherwise the usable desktop area.
    Rectangle bounds = owner != null && owner.getGraphicsConfiguration() != null
        ? owner.getGraphicsConfiguration().getBounds()
        : GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
    Dimension preferredSize = scrollPane.getPreferredSize();
    // Limit the prompt to two thirds of the owner's screen; the rest scrolls.
    scrollPane.setPreferredSize(new Dimension(Math.min(preferredSize.width, bounds.width * 2 / 3),
        Math.min(preferredSize.height, bounds.height * 2 / 3)));
    // The prompt is shown again after invalid input. Cancel or closing it returns null.
    while (FontSafe.showChoice(owner, scrollPane, "Record Replay GIF", JOptionPane.OK_CANCEL_OPTION)
        == JOptionPane.OK_OPTION) {
      try {
        // commitEdit moves typed text into the model and throws when it cannot be accepted, so
        // unparsed text is never recorded.
        for (JSpinner field : new JSpinner[] { frameRate, duration }) field.commitEdit();
        int selected = size.getSelectedIndex();
        // The size index picks matching entries from the parallel width and height arrays. For
        // example, index 2 gives 1280 x 360 → no: 1280 x 720.
        return new GifRecorder.CaptureSettings(spinnerValue(frameRate), spinnerValue(duration),
            new int[] { 640, 960, 1280 }[selected], new int[] { 360, 540, 720 }[selected], 0, 0, 100, 100);
      } catch (Exception e) {
        notice.setText("Choose a frame rate and duration within the displayed limits.");
      }
    }
    return null;
  }
  /** Creates a bounded recording-settings spinner with the explicit range shown by the prompt. */
  private static JSpinner createSpinner(int initial, int minimum, int maximum) {
    return new JSpinner(new SpinnerNumberModel(initial, minimum, maximum, 1));
  }

  /** Reads the number the spinner model has already constrained to this prompt's range. */
  private static int spinnerValue(JSpinner spinner) {
    return ((Number) spinner.getValue()).intValue();
  }

  /** Adds a labeled row to the settings panel. */
  private static void addLabeledField(JPanel panel, String label, JComponent field) {
    ((SettingsPanel) panel).addRow(label, field);
  }

  /** Sets the font on the container and all its descendants and passes text components to the hook. */
  private static void applyFontRecursively(Container root, Consumer<JTextComponent> applyBookmapFont, Font font) {
    // Every descendant gets the same font, and text components are also handed to the hook after
    // that.
    root.setFont(font);
    FontSafe.applyTo(root);
    for (Component component : root.getComponents()) {
      component.setFont(font);
      if (component instanceof JTextComponent) applyBookmapFont.accept((JTextComponent) component);
      if (component instanceof Container) applyFontRecursively((Container) component, applyBookmapFont, font);
    }
  }
}
