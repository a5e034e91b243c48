/*
 * Builds the Swing panel where the user picks a market and its opening-context mode, and enters a
 * manual context for that market by hand. All state lives in the host. The panel reads the mode,
 * instrument suggestions, trading day and saved entry per market, and writes back through the
 * host's set, save and remove calls. Changing the market reloads the mode, suggestions and fields,
 * and a flag stops that reload from being stored as a mode change. Saving checks, in order, for a
 * trading day, an instrument, and an instrument whose resolved product matches the market; it then
 * builds an entry stamped with the current trading day. The manual-entry group is visible only in
 * manual mode.
 */
package com.calnera.bookmap.pipper.context;

import com.calnera.bookmap.pipper.ui.LocaleNumbers;
import com.calnera.bookmap.pipper.ui.PlaceholderComboBox;
import com.calnera.bookmap.pipper.ui.SettingsPanel;

import java.awt.Component;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Builds the opening-context settings panel and defines the callbacks it uses on its host.
 */
public final class OpeningContextPanel {

    /**
     * Callbacks the opening-context panel uses to read and change host state.
     */
    public interface OpeningContextHost {
        /** The opening-context mode currently in effect. */
        ContextMode currentMode();

        /** Sets the opening-context mode. */
        void setMode(ContextMode mode);

        /** The instruments to suggest for the opening-context instrument picker. */
        String[] instruments();

        /** The saved manual opening context for {@code alias}, or {@code null} if none. */
        ContextStore.ContextEntry loadContext(String alias);

        /** Saves a manual opening context; false when it was not saved. */
        boolean saveContext(ContextStore.ContextEntry entry);

        /** Removes the saved manual opening context for {@code alias}; false when none was set. */
        boolean removeContext(String alias);

        /** Tells the host that the opening-context settings changed. */
        void refresh();

        /** The markets offered in the market selector. */
        default String[] marketList() { return new String[]{"ES"}; }

        /** The opening-context mode configured for one market. */
        default ContextMode modeFor(String market) { return currentMode(); }

        /** Sets the opening-context mode configured for one market. */
        default void setModeFor(String market, ContextMode mode) { setMode(mode); }

        /** Suggested instruments for one market. */
        default String[] instrumentsFor(String market) { return instruments(); }

        /** Returns the trading day Bookmap is currently showing for {@code market}, or null. */
        default String tradingDay(String market) { return null; }

        /** Loads the saved context for {@code market}. */
        default ContextStore.ContextEntry loadContextFor(String market) {
            // Passes the market as the alias for single-market hosts.
            return loadContext(market);
        }

        /** Saves a manual context for that market; false when it was not saved. */
        default boolean saveContextFor(String market, ContextStore.ContextEntry entry) {
            // The market argument is ignored here; only the entry is passed on.
            return saveContext(entry);
        }

        /** Removes that market's manual context. */
        default boolean removeContextFor(String market) {
            // Passes the market as the alias, matching loadContextFor.
            return removeContext(market);
        }

        /** Text to show for the given text; unchanged by default. */
        default String displayName(String storedValue) {
            return storedValue;
        }
    }

    // Labels of the free-text fields, in the order the context entry stores them.
    private static final String[] FIELD_LABELS = {
            "Day type", "Day type source", "Auto bias", "User bias", "Balance",
            "Nearest level", "Node above", "Node below", "Fuel above", "Fuel below",
            "IB state", "Confluence", "Session phase"
    };

    /**
     * Only static builders are offered; no instance is ever made.
     */
    private OpeningContextPanel() {
    }

    public static JComponent build(OpeningContextHost host) {
        return build(new SettingsPanel(), host);
    }

    public static JComponent build(SettingsPanel panel, OpeningContextHost host) {
        panel.addMutedText("Where the day's opening context comes from.")
                .setToolTipText(host.displayName("Off: no opening context is saved with your trades."
                        + " Enter by hand: you type the day's context and confirm it each trading day."
                        + " From ForeSight: read from AMT ForeSight, for one market at a time."));
        // Markets come from the host. The default list holds only "ES".
        JComboBox<String> marketSelector = new PlaceholderComboBox<>(host.marketList());
        marketSelector.getAccessibleContext().setAccessibleName("Market");
        panel.addRow("Market", marketSelector);
        JComboBox<ContextMode> modeSelector = new PlaceholderComboBox<>(ContextMode.values());
        modeSelector.getAccessibleContext().setAccessibleName("Opening context mode");
        // Shows the modeLabel text instead of the enum name. Values that are not modes are shown
        // as they are.
        modeSelector.setRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index,
                                                          boolean selected, boolean focused) {
                Object label = value instanceof ContextMode ? modeLabel((ContextMode) value) : value;
                return super.getListCellRendererComponent(list, label, index, selected, focused);
            }
        });
        panel.addRow("Mode", modeSelector);

        // Holds every manual-entry control so the whole group can be hidden unless the mode is
        // manual.
        SettingsPanel ruleGroup = new SettingsPanel();
        panel.add(ruleGroup);
        JComboBox<String> instrumentPicker = new PlaceholderComboBox<>();
        // Editable so an instrument not in the suggestions can be typed in.
        instrumentPicker.setEditable(true);
        instrumentPicker.getAccessibleContext().setAccessibleName("Instrument (as Bookmap names it)");
        ruleGroup.addRow("Instrument (as Bookmap names it)", instrumentPicker);

        // Insertion order follows FIELD_LABELS, and the load and save code relies on that to map
        // positions to entry fields: 0 is day type and 12 is session phase.
        Map<String, JTextField> fields = new LinkedHashMap<>();
        for (String label : FIELD_LABELS) {
            JTextField field = new JTextField(10);
            field.getAccessibleContext().setAccessibleName(label);
            selectAllOnFocus(field);
            fields.put(label, field);
            ruleGroup.addRow(label, field);
        }

        Map<String, JTextField> levelFields = new LinkedHashMap<>();
        for (String key : OpeningContext.PRICE_KEYS) {
            JTextField field = new JTextField(10);
            String label = LevelLabels.sessionLevelLabel(key);
            field.getAccessibleContext().setAccessibleName(label + " price");
            selectAllOnFocus(field);
            levelFields.put(key, field);
            SettingsPanel.SettingRow row = ruleGroup.addRow(label, field);
            // A tooltip is set only when LevelLabels gives a profile label for the key.
            String tip = LevelLabels.profileLevelLabel(key);
            if (tip != null) {
                row.getLabel().setToolTipText(tip);
                field.setToolTipText(tip);
            }
        }

        JLabel status = ruleGroup.addText("Nothing entered for this market");
        status.getAccessibleContext().setAccessibleName("Manual context status");
        JButton save = new JButton("Save");
        JButton confirm = new JButton("Confirm for current Bookmap trading day");
        JButton removeButton = new JButton("Remove saved context");
        removeButton.getAccessibleContext().setAccessibleName("Remove saved context");
        confirm.getAccessibleContext().setAccessibleName("Confirm manual context for current Bookmap trading day");
        ruleGroup.addGroup(save, confirm, removeButton);

        // Reloads every control from the host's saved entry for the selected market and rewrites
        // the confirm button and status text for the current trading day.
        Runnable refreshFromStore = () -> {
            String selectedMarket = selectedMarket(marketSelector);
            String currentDay = host.tradingDay(selectedMarket);
            ContextStore.ContextEntry stored = host.loadContextFor(selectedMarket);
            // With nothing saved, 13 nulls clear every text field. The array length and order must
            // match FIELD_LABELS.
            String[] values = stored == null ? new String[13] : new String[]{
                    stored.dayType, stored.dayTypeSource, stored.autoBias, stored.userBias,
                    stored.balance, stored.nearestLevel, stored.nodeAbove, stored.nodeBelow,
                    stored.fuelAbove, stored.fuelBelow, stored.ibState, stored.confluence,
                    stored.sessionPhase
            };
            int i = 0;
            for (JTextField field : fields.values()) {
                String value = values[i++];
                field.setText(value == null ? "" : value);
            }
            for (var entry : levelFields.entrySet()) {
                // A missing level gives an empty field. Otherwise String.valueOf formats the
                // value, for example 5012.25 becomes "5012.25".
                entry.getValue().setText(stored == null || stored.levels.get(entry.getKey()) == null ? ""
                        : String.valueOf(stored.levels.get(entry.getKey())));
            }
            // With no saved alias, the instrument editor keeps whatever text it already had.
            if (stored != null && stored.alias != null) {
                instrumentPicker.getEditor().setItem(stored.alias);
            }
            confirm.setText("Confirm for " + (currentDay == null ? "current Bookmap trading day" : currentDay));
            // Three cases: nothing saved; the saved trading day equals the current one
            // (confirmed); or saved for another day or with no current day known, for example
            // saved for D1 while the current day is D2 gives "Saved, but not confirmed for D2
            // yet".
            status.setText(stored == null
                    ? "Nothing entered for " + selectedMarket
                    : currentDay != null && currentDay.equals(stored.tradingDay)
                    ? "Confirmed for " + currentDay + ", entered by hand"
                    : "Saved, but not confirmed for "
                    + (currentDay == null ? "the current Bookmap trading day" : currentDay) + " yet");
        };
        // Validates and saves the form. Each failed check writes a status message and returns
        // without calling the host.
        Runnable saveSelected = () -> {
            String selectedMarket = selectedMarket(marketSelector);
            String currentDay = host.tradingDay(selectedMarket);
            String instrument = String.valueOf(instrumentPicker.getEditor().getItem()).trim();
            // The trading day is checked before the instrument, so with no day known the
            // missing-day message is shown even when the instrument is empty.
            if (currentDay == null) {
                status.setText("Not saved: Bookmap has not given a trading day yet");
                return;
            }
            if (instrument.isEmpty()) {
                status.setText("Enter the instrument first");
                return;
            }
            SymbolResolver.ResolvedSymbol resolved = SymbolResolver.resolve(instrument);
            // The resolved product must exactly equal the market, which selectedMarket has already
            // trimmed and upper-cased.
            if (resolved == null || !selectedMarket.equals(resolved.getProduct())) {
                status.setText("Not saved: that instrument is not " + selectedMarket);
                return;
            }
            // Blank fields become null. The array indices follow FIELD_LABELS.
            String[] values = fields.values().stream()
                    .map(field -> trimToNull(field.getText())).toArray(String[]::new);
            Map<String, Double> prices = new LinkedHashMap<>();
            for (var levelEntry : levelFields.entrySet()) {
                // A price that cannot be parsed, or is not finite, is left out rather than
                // blocking the save.
                Double price = parseNumber(levelEntry.getValue().getText());
                if (price != null) prices.put(levelEntry.getKey(), price);
            }
            // The entry carries the current trading day, so every save also confirms the context
            // for that day.
            ContextStore.ContextEntry entry = new ContextStore.ContextEntry(
                    instrument, selectedMarket, currentDay, values[0], values[1], values[2], values[3],
                    values[4], values[5], values[6], values[7], values[8], values[9], values[10],
                    values[11], values[12], prices, System.currentTimeMillis());
            // A false return from the host is reported as a full list.
            if (host.saveContextFor(selectedMarket, entry)) {
                host.refresh();
                refreshFromStore.run();
            } else {
                status.setText("Not saved: the list is full. Remove one first.");
            }
        };
        save.addActionListener(ignored -> saveSelected.run());
        // Confirm runs the same save as the Save button.
        confirm.addActionListener(ignored -> saveSelected.run());
        removeButton.addActionListener(ignored -> {
            String selectedMarket = selectedMarket(marketSelector);
            if (host.removeContextFor(selectedMarket)) {
                host.refresh();
                refreshFromStore.run();
                // Set after the reload so it replaces the "Nothing entered" text that the reload
                // writes.
                status.setText("Removed the saved context for " + selectedMarket);
            } else {
                status.setText("Nothing saved for " + selectedMarket);
            }
        });

        // Set while the panel itself changes the mode selector, so no mode is stored then.
        boolean[] ignoreModeChange = new boolean[]{false};
        // A mode the user picks is stored for the selected market, then the manual group is shown
        // or hidden to match it.
        modeSelector.addActionListener(ignored -> {
            if (ignoreModeChange[0]) return;
            host.setModeFor(selectedMarket(marketSelector), (ContextMode) modeSelector.getSelectedItem());
            host.refresh();
            ruleGroup.setVisible(modeSelector.getSelectedItem() == ContextMode.MANUAL);
            panel.revalidate();
        });
        // Loads the new market's mode and suggestions. The flag is set around setSelectedItem
        // because that call fires the mode listener, which would otherwise store the mode straight
        // back.
        marketSelector.addActionListener(ignored -> {
            String selectedMarket = selectedMarket(marketSelector);
            ignoreModeChange[0] = true;
            try {
                modeSelector.setSelectedItem(host.modeFor(selectedMarket));
                instrumentPicker.setModel(new DefaultComboBoxModel<>(host.instrumentsFor(selectedMarket)));
                instrumentPicker.setEditable(true);
            } finally {
                ignoreModeChange[0] = false;
            }
            ruleGroup.setVisible(modeSelector.getSelectedItem() == ContextMode.MANUAL);
            refreshFromStore.run();
            panel.revalidate();
        });
        // Repeats the market-change sync once for the initial market, so the controls match the
        // host before the panel is first shown.
        String initialMarket = selectedMarket(marketSelector);
        ignoreModeChange[0] = true;
        try {
            modeSelector.setSelectedItem(host.modeFor(initialMarket));
            instrumentPicker.setModel(new DefaultComboBoxModel<>(host.instrumentsFor(initialMarket)));
            instrumentPicker.setEditable(true);
        } finally {
            // Cleared in finally so a failing host call cannot leave mode changes ignored for
            // good.
            ignoreModeChange[0] = false;
        }
        ruleGroup.setVisible(modeSelector.getSelectedItem() == ContextMode.MANUAL);
        refreshFromStore.run();
        return panel;
    }

    /**
     * Parses with the locale-aware parser. Any exception, NaN or infinite value gives null.
     */
    static Double parseNumber(String text) {
        try {
            double value = LocaleNumbers.parseNumber(text);
            return Double.isFinite(value) ? value : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    private static String selectedMarket(JComboBox<String> selector) {
        Object selected = selector.getSelectedItem();
        // No selection falls back to "ES". Otherwise the text is trimmed and upper-cased, so " nq
        // " becomes "NQ".
        return selected == null ? "ES" : String.valueOf(selected).trim()
                .toUpperCase(Locale.ROOT);
    }

    private static String trimToNull(String value) {
        if (value == null) return null;
        String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    private static void selectAllOnFocus(JTextField field) {
        field.addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent event) {
                // Deferred with invokeLater so the select runs after the focus event has been
                // processed.
                SwingUtilities.invokeLater(field::selectAll);
            }
        });
    }

    static String modeLabel(ContextMode mode) {
        // Any mode other than manual or ForeSight, including null, is labelled "Off".
        return mode == ContextMode.MANUAL ? "Enter by hand"
                : mode == ContextMode.FORESIGHT ? "From ForeSight" : "Off";
    }
}
