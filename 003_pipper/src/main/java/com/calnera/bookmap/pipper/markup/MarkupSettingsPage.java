/*
 * Builds the Trade Markup part of a settings panel. It has a style picker with apply, undo, remove
 * and restore actions, chart visibility toggles, three mode dropdowns, and folded groups for lines
 * and shapes, callout colors, the remembered-label cap and the layout reset. Every control goes
 * through MarkupSettingsHost, which supplies the settings object, persistence, refresh hooks and
 * control factories. Most editable controls are synced from the host by a refresh runnable. Their
 * listeners write a string into the settings, save, then refresh the markup. Each refresh runnable
 * is registered with the host's WindowTasks binder through addTask, so the binder can resync it
 * later.
 */
package com.calnera.bookmap.pipper.markup;

import com.calnera.bookmap.pipper.Pipper;
import com.calnera.bookmap.pipper.markup2.MarkupGeometrySet;
import com.calnera.bookmap.pipper.markup2.MarkupPalette;
import com.calnera.bookmap.pipper.markup2.MarkupStyle;
import com.calnera.bookmap.pipper.markup2.MarkupTheme;
import com.calnera.bookmap.pipper.markup2.MarkupVisibility;
import com.calnera.bookmap.pipper.markup2.ThemePresets;
import com.calnera.bookmap.pipper.markup2.TagList;
import com.calnera.bookmap.pipper.markup2.ToolPalettes;
import com.calnera.bookmap.pipper.markup2.WindowTasks;
import com.calnera.bookmap.pipper.ui.FontSafe;
import com.calnera.bookmap.pipper.ui.PlaceholderComboBox;
import com.calnera.bookmap.pipper.ui.SettingsPanel;

import java.awt.Component;
import java.util.function.Supplier;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JSlider;

/**
 * Holds only the static builder; the private constructor keeps it from being instantiated.
 */
public final class MarkupSettingsPage {

  /** Narrow view of the host for the Trade Markup section. */
  public interface MarkupSettingsHost {
    /**
     * A null result means there is nothing to undo: the undo button is disabled and its listener
     * returns early on null.
     */
    MarkupTheme getUndoTheme();
    /**
     * Apply passes true, so the look being replaced can be undone; Undo passes false, so putting
     * the old look back is not itself recorded for undo.
     */
    void applyTheme(MarkupTheme theme, boolean rememberForUndo);
    Pipper.PipperSettings getSettings();
    void saveSettings();
    WindowTasks getBinder();
    String localize(String english);
    void styleControl(JComponent control, String label, int width);
    JButton createButton(String text, String tip);
    JComponent createOverlayToggle(MarkupVisibility.Element2 element);
    MarkupStyle.LabelDensity getDetailLevel();
    void refreshMarkup();
    MarkupStyle.Scope getScope();
    void refreshTrades();
    MarkupStyle.LockMode getCollapseMode();
    MarkupStyle.ConnectorShape getConnectorStyle();
    /**
     * The flag is true for the level-line weight and false for the connector weight, as the two
     * calls below show.
     */
    JComponent createWeightControl(String text, String tip, boolean level);
    JComponent createOpacityControl();
    JComponent createThicknessControl();
    JComponent createShapeControl(MarkupGeometrySet.GeoSetting geo);
    JComponent createColorControl(MarkupPalette.Role role);
    /**
     * The reset button passes an empty string for every role to bring back the shipped colors.
     */
    void setColor(MarkupPalette.Role role, String hex);
    void setShapeWeight(MarkupGeometrySet.GeoSetting geo, String value);
    /**
     * Receives the reset button as anchor; confirming and clearing the saved positions is left
     * entirely to the host.
     */
    void confirmLayoutReset(Component anchor);
    /**
     * Every full-width button here is styled to rowWidth minus rowInset.
     */
    int rowWidth();
    int rowInset();
  }

  private MarkupSettingsPage() {}

  /**
   * Controls are appended in call order, so the order of statements is the on-screen order.
   * getSettings must be non-null here and whenever the dropdown listeners fire, because the
   * slider's start value and those listeners read it without a null check.
   */
  public static void buildMarkupSection(SettingsPanel panel, MarkupSettingsHost host) {
    panel.addLabel("Trade Markup");
    panel.addMutedText("Auto Trade Markup shows the recorded trade story; My Annotations are the "
        + "notes and callouts you add. Style both here. Review-only: unavailable while a trade "
        + "is open.");
    // The style list's resync task is registered through this reference; later sections call
    // host.getBinder() directly.
    WindowTasks tasks = host.getBinder();

    // --- Style ----------------------------------------------------------------------
    // Choosing a style in the list is separated from applying it to the live settings.
    panel.addLabel("Style");
    panel.addMutedText("A one-click look for the whole markup. Applying a style writes the individual "
        + "colors and shapes below, so you can always tune it afterwards. Your show/hide switches "
        + "and any callouts you have arranged are never changed by a style.");
    // This combo has no action listener, so rebuilding or reselecting its items never applies a
    // style; only the Apply button does.
    final PlaceholderComboBox<String> themeCombo = new PlaceholderComboBox<>();
    themeCombo.setFocusable(false);
    themeCombo.setToolTipText(host.localize(
        "Choose a style, then Apply. The shipped look is \"Pipper default\" and it can never be "
            + "removed from this list."));
    // Rebuilds the list from scratch. It offers every preset not named in the removed-key string,
    // then reselects the applied style. With no settings, an empty string is passed for both
    // lookups.
    Runnable refreshThemes = () -> {
      themeCombo.removeAllItems();
      java.util.List<MarkupTheme> offered = ThemePresets.availableFor(
          host.getSettings() == null ? "" : host.getSettings().markupThemeRemoved);
      for (MarkupTheme theme : offered) themeCombo.addItem(theme.getName());
      // Select the style that is currently applied, by name.
      MarkupTheme applied = ThemePresets.findById(
          host.getSettings() == null ? "" : host.getSettings().markupThemeApplied);
      // The applied style is stored by id but the combo holds display names, so the id is turned
      // into a name before selecting. If the id matches no preset, the selection is left as the
      // rebuild left it.
      if (applied != null) themeCombo.setSelectedItem(applied.getName());
    };
    // Filled once here so the row shows the current list and selection before the binder ever
    // runs.
    refreshThemes.run();
    panel.add(SettingsPanel.createRow("Style", themeCombo));
    // Resolves the selected name back to its style.
    Supplier<MarkupTheme> selectedTheme = () -> {
      Object picked = themeCombo.getSelectedItem();
      if (picked == null) return null;
      // The first preset whose name matches wins, so two presets with the same name always resolve
      // to the earlier one.
      for (MarkupTheme theme : ThemePresets.getAll())
        if (theme.getName().equals(picked.toString())) return theme;
      return null;
    };
    // The separate ACTION: actually write the chosen style's values into the live settings.
    JButton applyStyle = new JButton("Apply style");
    applyStyle.setFocusable(false);
    applyStyle.setToolTipText(host.localize(
        "Apply the chosen style. This overwrites the individual colors and shapes below with "
            + "that style's values; use Undo if you want your previous look back."));
    host.styleControl(applyStyle, "Apply style", host.rowWidth() - host.rowInset());
    // With nothing selected, the click does nothing. The undo button's enabled state is not
    // touched here; the binder task registered below recomputes it.
    applyStyle.addActionListener(event -> {
      MarkupTheme theme = selectedTheme.get();
      if (theme != null) host.applyTheme(theme, true);
    });
    panel.add(applyStyle);

    // Undo: restore the style that was live immediately before the most recent application.
    // It confirms nothing. Disabled when there is nothing to undo.
    JButton undoStyle = host.createButton("Undo the last style change",
        host.localize("Put back the exact look you had before the last style was applied. One step only."));
    host.styleControl(undoStyle, "Undo the last style change", host.rowWidth() - host.rowInset());
    // Undo is one step: it re-applies the remembered look without recording it, clears the stored
    // undo key, saves and disables itself, so a second click is not possible.
    undoStyle.addActionListener(e -> {
      MarkupTheme prior = host.getUndoTheme();
      // Guards against the stored undo look having vanished since the button was last enabled.
      if (prior == null) return;
      host.applyTheme(prior, false);
      if (host.getSettings() != null) host.getSettings().markupThemeUndo = "";
      host.saveSettings();
      undoStyle.setEnabled(false);
    });
    // Initial state, decided from whether the host has an undo look at build time.
    undoStyle.setEnabled(host.getUndoTheme() != null);
    panel.add(undoStyle);

    // Remove the chosen style from the list. It is reversible and refused when it is the
    // style actually in use.
    JButton removeStyle = host.createButton("Remove this style from the list",
        host.localize("Hide the chosen style so it stops appearing in this list. Nothing is "
            + "destroyed — Restore removed styles brings it straight back, and the style you "
            + "are currently using cannot be removed."));
    host.styleControl(removeStyle, "Remove this style from the list", host.rowWidth() - host.rowInset());
    removeStyle.addActionListener(e -> {
      MarkupTheme chosen = selectedTheme.get();
      if (chosen == null || host.getSettings() == null) return;
      // Compares ids, not names. For example, if the applied id equals the chosen style's id,
      // removal is refused with an information message and the settings are left unchanged.
      if (chosen.getId().equals(host.getSettings().markupThemeApplied)) {
        FontSafe.showMessage(removeStyle,
            chosen.getName() + " is the style you are using. Apply another style first, then remove it.",
            "Style in use", javax.swing.JOptionPane.INFORMATION_MESSAGE);
        return;
      }
      // The removed-key string grows by the chosen id. After saving, the list is rebuilt without
      // that style, and the rebuild reselects the applied style.
      host.getSettings().markupThemeRemoved = ThemePresets.addKey(
          host.getSettings().markupThemeRemoved, chosen.getId());
      host.saveSettings();
      refreshThemes.run();
    });
    panel.add(removeStyle);

    JButton restoreStyles = host.createButton("Restore removed styles",
        host.localize("Bring every style you have removed back into the list. This does not "
            + "change the look you are currently using."));
    host.styleControl(restoreStyles, "Restore removed styles", host.rowWidth() - host.rowInset());
    restoreStyles.addActionListener(e -> {
      if (host.getSettings() == null) return;
      // Clearing the whole string brings every preset back. The applied style and the undo look
      // are left as they were.
      host.getSettings().markupThemeRemoved = "";
      host.saveSettings();
      refreshThemes.run();
    });
    panel.add(restoreStyles);
    // When the binder runs this task, the style list is rebuilt and the undo button's state is
    // recomputed from the host.
    tasks.addTask(themeCombo, () -> {
      refreshThemes.run();
      undoStyle.setEnabled(host.getUndoTheme() != null);
    });

    // --- Show on the chart ------------------------------------------------------------
    panel.addLabel("Show on the chart");
    MarkupVisibility.Element2[] elementOrder = MarkupVisibility.Element2.values();
    // One toggle per Element2 constant, in declaration order; the host builds each toggle and owns
    // its behaviour.
    for (MarkupVisibility.Element2 element : elementOrder) panel.add(host.createOverlayToggle(element));
    final PlaceholderComboBox<String> labelDetailCombo =
        new PlaceholderComboBox<>(new String[] { "Full", "Minimal" });
    // MINIMAL maps to index 1 (Minimal); any other level, including null, maps to index 0 (Full).
    Runnable refreshLabelDetail = () -> labelDetailCombo.setSelectedIndex(
        host.getDetailLevel() == MarkupStyle.LabelDensity.MINIMAL ? 1 : 0);
    // Runs before the listener is attached, so this first sync writes nothing back to the
    // settings.
    refreshLabelDetail.run();
    labelDetailCombo.setToolTipText(host.localize(
        "How much each callout says. Full (the shipped look) shows the title plus its facts lines. "
            + "Minimal shows the title line only — note that banked points on intermediate callouts "
            + "are then not shown. The Trade Log, the review popup and exports always keep the full "
            + "record."));
    labelDetailCombo.setFocusable(false);
    labelDetailCombo.addActionListener(e -> {
      // Stored as the lowercase strings "minimal" or "full", chosen from the combo index.
      host.getSettings().markupDetailLevel =
          labelDetailCombo.getSelectedIndex() == 1 ? "minimal" : "full";
      host.saveSettings();
      host.refreshMarkup();
    });
    host.getBinder().addTask(labelDetailCombo, refreshLabelDetail);
    panel.add(SettingsPanel.createRow("Callout detail", labelDetailCombo));
    final PlaceholderComboBox<String> scopeCombo =
        new PlaceholderComboBox<>(new String[] { "Trade", "Day" });
    Runnable refreshScope = () -> scopeCombo.setSelectedIndex(
        host.getScope() == MarkupStyle.Scope.DAY ? 1 : 0);
    refreshScope.run();
    scopeCombo.setToolTipText(host.localize(
        "Which trades the chart marks up. Trade (the shipped look) draws only the trade you have "
            + "chosen. Day draws every trade of that trade's day on this instrument, each with its "
            + "complete callouts and levels. The chosen trade stays the one the pen and the review "
            + "card control either way."));
    scopeCombo.setFocusable(false);
    scopeCombo.addActionListener(e -> {
      // Unlike the other two dropdowns, a scope change also refreshes the trade list, since Day
      // draws every trade of the chosen trade's day.
      host.getSettings().markupScope = scopeCombo.getSelectedIndex() == 1 ? "day" : "trade";
      host.saveSettings();
      host.refreshMarkup();
      host.refreshTrades();
    });
    host.getBinder().addTask(scopeCombo, refreshScope);
    panel.add(SettingsPanel.createRow("Markup scope", scopeCombo));

    // Live re-decides what fits; Locked decides once and holds the picture.
    final PlaceholderComboBox<String> collapseCombo =
        new PlaceholderComboBox<>(new String[] { "Live", "Locked" });
    // LOCKED maps to index 1; any other mode maps to 0 (Live).
    Runnable refreshCollapse = () -> collapseCombo.setSelectedIndex(
        host.getCollapseMode() == MarkupStyle.LockMode.LOCKED ? 1 : 0);
    refreshCollapse.run();
    collapseCombo.setToolTipText(host.localize(
        "When a crowded chart decides to combine a run of similar callouts into one box. Live "
            + "re-decides as you zoom and pan, so the chart stays readable at whatever zoom you "
            + "frame a screenshot at. Locked decides once for the trade you have open and holds it, "
            + "so the picture stops changing while you arrange it. Either way, clicking a combined "
            + "box opens it and clicking again puts it back, and a trade whose callouts all fit is "
            + "drawn exactly the same in both."));
    collapseCombo.setFocusable(false);
    collapseCombo.addActionListener(e -> {
      host.getSettings().markupCollapseMode =
          collapseCombo.getSelectedIndex() == 1 ? "locked" : "live";
      host.saveSettings();
      host.refreshMarkup();
    });
    host.getBinder().addTask(collapseCombo, refreshCollapse);
    panel.add(SettingsPanel.createRow("Combine crowded callouts", collapseCombo));

    // --- Lines and shapes (collapsed) ------------------------------------------------
    // Two kinds of line, each with its own weight: the level lines and the connectors.
    SettingsPanel linesAndShapes = panel.addFold("markup.lines", "Lines and shapes");
    // Connector shape: arc / straight / elbow. One global look for every connector.
    final MarkupStyle.ConnectorShape[] connectorOrder = {
        MarkupStyle.ConnectorShape.ARC,
        MarkupStyle.ConnectorShape.STRAIGHT,
        MarkupStyle.ConnectorShape.ELBOW };
    final PlaceholderComboBox<String> connectorShapeCombo =
        new PlaceholderComboBox<>(new String[] { "Arc", "Straight", "Elbow" });
    // Suppresses the action listener while the combo is synced from the settings.
    final boolean[] syncing = { false };
    Runnable refreshConnectorShape = () -> {
      syncing[0] = true;
      try {
        MarkupStyle.ConnectorShape current = host.getConnectorStyle();
        int index = 0;
        // Finds the current shape's index; an unmatched or null shape keeps index 0, Arc. For
        // example, ELBOW gives index 2.
        for (int i = 0; i < connectorOrder.length; i++) {
          if (connectorOrder[i] == current) { index = i; break; }
        }
        connectorShapeCombo.setSelectedIndex(index);
      } finally {
        syncing[0] = false;
      }
    };
    refreshConnectorShape.run();
    connectorShapeCombo.setToolTipText(host.localize(
        "Arc (the shipped look) curves the leader line from the callout to its point on the chart. "
            + "Straight draws a direct line. Elbow draws a right-angled leader: one straight run, "
            + "one square corner, one straight run into the point — the drafting look the Industrial "
            + "and Blueprint styles are built on. Your choice is remembered even while connector "
            + "lines are switched off."));
    connectorShapeCombo.setFocusable(false);
    connectorShapeCombo.addActionListener(e -> {
      // Ignores the selection events caused by the sync above, so a resync does not save and
      // redraw.
      if (syncing[0]) return;
      int selected = connectorShapeCombo.getSelectedIndex();
      // An index outside the array, such as -1 when nothing is selected, falls back to ARC rather
      // than failing.
      MarkupStyle.ConnectorShape chosen = selected >= 0 && selected < connectorOrder.length
          ? connectorOrder[selected] : MarkupStyle.ConnectorShape.ARC;
      // Stored as the name connectorShapeName gives the enum, not as the combo index.
      host.getSettings().markupConnectorStyle =
          MarkupStyle.connectorShapeName(chosen);
      host.saveSettings();
      host.refreshMarkup();
    });
    host.getBinder().addTask(connectorShapeCombo, refreshConnectorShape);
    linesAndShapes.add(SettingsPanel.createRow("Connector shape", connectorShapeCombo));
    linesAndShapes.addMutedText("Applies to every connector at once.");

    linesAndShapes.add(host.createWeightControl("Level line weight", host.localize(
        "How thick the horizontal plan, target, risk-neutral and MAE/MFE lines are drawn. Thin is the shipped value."),
        true));
    linesAndShapes.add(host.createWeightControl("Connector weight", host.localize(
        "How thick the leader lines and arrow heads are drawn. Normal is the shipped value."),
        false));
    linesAndShapes.addLabel("Shape");
    linesAndShapes.addMutedText("How the boxes, lines, arrows and markers are drawn. The shipped "
        + "values are deliberately restrained: markup sits behind your attention, and nothing "
        + "here can be set heavier or more opaque than the look Pipper ships with.");
    linesAndShapes.add(host.createOpacityControl());
    linesAndShapes.add(host.createThicknessControl());
    // One shape dropdown per configurable marker.
    for (MarkupGeometrySet.GeoSetting geo : MarkupGeometrySet.GeoSetting.values()) {
      if (!geo.isConfigurable()) continue;
      linesAndShapes.add(host.createShapeControl(geo));
    }

    // --- Callout colors (collapsed) ---------------------------------------------------
    // Only the box and text colors every callout shares belong here; tool-owned roles are skipped.
    SettingsPanel colorsSection = panel.addFold("markup.colors", "Callout colors");
    colorsSection.addMutedText("The box and text colors every callout shares. Every other color "
        + "sits beside the switch that shows it, above.");
    // Only CHROME-layer roles are listed, and any role that belongs to a tool palette is skipped
    // even if it is CHROME.
    for (MarkupPalette.Role role : MarkupPalette.Role.values()) {
      if (role.getScope() != MarkupPalette.Layer.CHROME) continue;
      if (ToolPalettes.allTools().contains(role)) continue;
      colorsSection.add(host.createColorControl(role));
    }

    // How many typed labels the custom-callout picker remembers, most recent first.
    JSlider tagCap = new JSlider(
        10, 100,
        TagList.clampCount(host.getSettings().markupCalloutLabelCap));
    tagCap.setFocusable(false);
    tagCap.addChangeListener(e -> {
      // While the knob is being dragged, nothing is saved; only the released value is considered.
      if (tagCap.getValueIsAdjusting()) return;
      Pipper.PipperSettings current = host.getSettings();
      if (current == null) return;
      int clamped = TagList.clampCount(tagCap.getValue());
      // Skips saving when the clamped value equals the stored one, such as when the binder's
      // resync sets the slider to the value it already holds.
      if (clamped == current.markupCalloutLabelCap) return;
      current.markupCalloutLabelCap = clamped;
      host.saveSettings();
    });
    // The resync falls back to 10 when there are no settings.
    host.getBinder().addTask(tagCap, () -> tagCap.setValue(TagList.clampCount(
        host.getSettings() == null ? 10 : host.getSettings().markupCalloutLabelCap)));
    tagCap.setToolTipText(host.localize(
        "How many labels you have typed the custom-callout picker remembers, most recent first. "
            + "Liquidity and OrderFlow Trigger are always offered and do not count toward this. "
            + "Lowering it hides the oldest rather than deleting them, so raising it again brings "
            + "them back."));
    colorsSection.add(SettingsPanel.createRow("Remembered callout labels", tagCap));

    // One place to discard every markup colour, both weights and the marker shapes.
    JButton resetColors = host.createButton("Reset markup colors and weights",
        host.localize(
            "Restore every markup color and both line weights to the shipped values. Your "
                + "show/hide switches are not changed."));
    host.styleControl(resetColors, "Reset markup colors and weights", host.rowWidth() - host.rowInset());
    // The reset covers more than the colors this fold shows. It empties every palette role,
    // including tool-owned ones, and both weights. It also clears every shape setting,
    // configurable or not. Visibility switches, removed styles and the undo look are not touched.
    resetColors.addActionListener(e -> {
      for (MarkupPalette.Role role : MarkupPalette.Role.values()) {
        host.setColor(role, "");
      }
      host.getSettings().markupLevelWeight = "";
      host.getSettings().markupConnectorWeight = "";
      // Shapes go back to the shipped values too.
      for (MarkupGeometrySet.GeoSetting geo : MarkupGeometrySet.GeoSetting.values()) {
        host.setShapeWeight(geo, "");
      }
      // The restored look matches no preset, so no style is marked as applied.
      host.getSettings().markupThemeApplied = "";
      host.saveSettings();
      host.refreshMarkup();
      // Called after the settings are saved, so any pending binder work, such as resyncing the
      // controls registered above, reads the cleared values.
      host.getBinder().runPending();
    });
    colorsSection.add(resetColors);

    // Saved drag positions, cleared for every trade at once.
    SettingsPanel positionsSection = panel.addFold("markup.positions", "Arranged callout positions");
    positionsSection.addMutedText("When you drag a callout somewhere better, Pipper remembers "
        + "that position for that trade.");
    JButton resetLayouts = new JButton("Reset markup layout (all trades)\u2026");
    resetLayouts.setFocusable(false);
    resetLayouts.setToolTipText(host.localize(
        "Forget every callout position you have arranged, for EVERY trade, so each trade reopens "
            + "at its default placement. This clears only the saved positions — your trades, notes "
            + "and settings are not touched, and the markup itself is unchanged."));
    host.styleControl(resetLayouts, "Reset markup layout (all trades)\u2026", host.rowWidth() - host.rowInset());
    resetLayouts.addActionListener(e -> host.confirmLayoutReset(resetLayouts));
    positionsSection.add(resetLayouts);
    positionsSection.addMutedText("Positions are stored in ~/.pipper/markup-layouts.properties, "
        + "separately from your trade log.");

  }
}
