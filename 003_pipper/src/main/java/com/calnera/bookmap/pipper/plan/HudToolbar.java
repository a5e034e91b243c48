/*
 * Builds the HUD's Swing controls and hands all behaviour to a caller-supplied ToolbarCallbacks.
 * createToolbar makes the Min and Keep-on-top check boxes, the $/pt override check box with its
 * instrument combo, and a fading notice. Each control's action forwards to a callback, and the Min
 * box is re-synced through a listener the caller triggers. The check boxes and notice go into one
 * toolbar row, which is combined with a caller-made strip. The override controls are returned as a
 * separate row for the caller to place.
 */
package com.calnera.bookmap.pipper.plan;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;

import com.calnera.bookmap.pipper.hud.FadeMessage;
import com.calnera.bookmap.pipper.hud.HudToolbars;
import com.calnera.bookmap.pipper.ui.PlaceholderComboBox;
import com.calnera.bookmap.pipper.ui.WrapLayout;

/**
 * Builds the HUD toolbar and the $/pt override row.
 * The caller supplies behavior; this class owns the Swing construction and layout.
 */
public final class HudToolbar {
  /**
   * All state lives behind these methods. The toolbar reads initial values from the getters and
   * reports user changes through the setters and event methods.
   */
  public interface ToolbarCallbacks {
    boolean isMinimal();
    boolean isKeepOnTop();
    int baseFontSize();
    void setMinimal(boolean minimal);
    void setKeepOnTop(boolean keepOnTop);
    void addSyncListener(Runnable listener);
    JPanel createToolbarStrip(Color background);
    String localize(String text);
    boolean isOptionDisabled(Object value);
    void bindOverrideControls(JCheckBox overrideBox, JComboBox<Object> combo);
    void onInstrumentPicked(JComboBox<Object> combo);
    void onOverrideToggled(boolean selected, JComboBox<Object> combo);
    void attachNotice(FadeMessage notice);
  }

  /**
   * Holder for the two built panels. Its constructor is private, so only createToolbar creates
   * instances.
   */
  public static final class ToolbarPanels {
    public final JPanel toolbar;
    public final JPanel overrideRow;
    private ToolbarPanels(JPanel toolbar, JPanel overrideRow) {
      this.toolbar = toolbar; this.overrideRow = overrideRow;
    }
  }

  private HudToolbar() {}

  public static ToolbarPanels createToolbar(Color background, ToolbarCallbacks callbacks) {
    // The box starts from the caller's current minimal flag.
    final JCheckBox minBox = new JCheckBox("Min", callbacks.isMinimal());
    minBox.setBackground(background);
    minBox.setForeground(new Color(150, 160, 175));
    minBox.setFont(new Font("SansSerif", Font.PLAIN, 12));
    minBox.setFocusPainted(false);
    minBox.setFocusable(false);
    minBox.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 4));
    minBox.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    minBox.setToolTipText(callbacks.localize("Minimal mode — tight readout, hides coaching/clutter"));
    minBox.addActionListener(e -> callbacks.setMinimal(minBox.isSelected()));
    // Whenever the caller runs its sync listeners, the box is pulled back to isMinimal(). The
    // selection changes only when it differs, so a repeated sync is harmless.
    callbacks.addSyncListener(() -> {
      if (minBox.isSelected() != callbacks.isMinimal()) minBox.setSelected(callbacks.isMinimal());
    });

    final JCheckBox onTopBox = new JCheckBox("Keep on top", callbacks.isKeepOnTop());
    onTopBox.setBackground(background);
    onTopBox.setForeground(new Color(150, 160, 175));
    onTopBox.setFont(new Font("SansSerif", Font.PLAIN, 12));
    onTopBox.setFocusPainted(false);
    onTopBox.setFocusable(false);
    onTopBox.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 4));
    onTopBox.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    onTopBox.setToolTipText(callbacks.localize(
        "Keep every Pipper window above Bookmap (this window, per-instrument popouts, the readout, and Settings). Untick to let them stack like normal windows."));
    onTopBox.addActionListener(e -> callbacks.setKeepOnTop(onTopBox.isSelected()));

    JPanel toolbarStrip = callbacks.createToolbarStrip(background);
    toolbarStrip.setName("hudToolbarStrip");
    final JCheckBox overrideBox = new JCheckBox("Override $/pt");
    overrideBox.setBackground(background);
    overrideBox.setForeground(new Color(150, 160, 175));
    overrideBox.setFont(new Font("SansSerif", Font.PLAIN, 12));
    overrideBox.setFocusPainted(false);
    overrideBox.setFocusable(false);
    overrideBox.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 4));
    overrideBox.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    overrideBox.setToolTipText(callbacks.localize(
        "Off: Price live trades automatically. On: Use saved dollars per point, or the saved default for symbols without a saved override. A popout's on/off setting takes priority for that instrument."));

    // The height is read from the combo's own preferred size before setPreferredSize overrides it.
    // The 168-pixel width is then fixed for both preferred and maximum size, so the combo does not
    // stretch in the row.
    final JComboBox<Object> instrumentCombo = new PlaceholderComboBox<>();
    instrumentCombo.setBackground(new Color(34, 34, 40));
    instrumentCombo.setForeground(new Color(245, 245, 245));
    instrumentCombo.setFont(new Font("SansSerif", Font.PLAIN, 12));
    instrumentCombo.setFocusable(false);
    instrumentCombo.setToolTipText(callbacks.localize(
        "Pick the instrument whose $/pt to use for this symbol. Favorites first; \"All instruments…\" shows the full list. Manage favorites in Settings → HUD. Tick size still comes from the live instrument."));
    final Dimension controlSize =
        new Dimension(168, instrumentCombo.getPreferredSize().height);
    instrumentCombo.setPreferredSize(controlSize);
    instrumentCombo.setMaximumSize(controlSize);
    // The default renderer is reused, and any entry the caller flags through isOptionDisabled is
    // drawn disabled.
    instrumentCombo.setRenderer(new DefaultListCellRenderer() {
      @Override
      public Component getListCellRendererComponent(JList<?> list, Object value, int index,
                                                    boolean isSelected, boolean cellHasFocus) {
        Component component = super.getListCellRendererComponent(
            list, value, index, isSelected, cellHasFocus);
        if (callbacks.isOptionDisabled(value)) ((JComponent) component).setEnabled(false);
        return component;
      }
    });
    // Binding runs before the two action listeners are added. Any combo events fired while the
    // caller fills or selects during binding therefore do not reach onInstrumentPicked or
    // onOverrideToggled.
    callbacks.bindOverrideControls(overrideBox, instrumentCombo);
    instrumentCombo.addActionListener(e -> callbacks.onInstrumentPicked(instrumentCombo));
    // The combo is passed along with the new selection, so the caller can enable it or read its
    // choice.
    overrideBox.addActionListener(e -> callbacks.onOverrideToggled(
        overrideBox.isSelected(), instrumentCombo));

    // The override row is not part of the returned toolbar; it is handed back separately in
    // ToolbarPanels.
    JPanel row2 = new JPanel(new WrapLayout(6, 2));
    row2.setBackground(background);
    row2.add(overrideBox);
    row2.add(instrumentCombo);

    final FadeMessage capNotice = new FadeMessage();
    // The notice font is one point smaller than the caller's base size but never below 9, so base
    // 12 gives 11 and base 8 gives 9.
    capNotice.setFont(new Font("SansSerif", Font.PLAIN,
        Math.max(9, callbacks.baseFontSize() - 1)));
    capNotice.setName("hudMarkupAvailabilityNotice");
    callbacks.attachNotice(capNotice);
    // The check boxes sit on the west side and the notice takes the remaining centre width of the
    // row.
    JPanel toolbarRow = new JPanel(new BorderLayout());
    toolbarRow.setBackground(background);
    JPanel checks = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
    checks.setBackground(background);
    checks.add(minBox);
    checks.add(onTopBox);
    checks.setName("hudToolbarChecks");
    toolbarRow.add(checks, BorderLayout.WEST);
    toolbarRow.add(capNotice, BorderLayout.CENTER);

    // HudToolbars combines this row with the caller's strip, and a 5-pixel top inset is then added
    // above the result.
    JPanel tools = HudToolbars.createToolbar(toolbarRow, toolbarStrip, background);
    tools.setBorder(BorderFactory.createEmptyBorder(5, 4, 0, 4));
    return new ToolbarPanels(tools, row2);
  }
}
