/*
 * Builds a Swing form for instrument profiles and fees on a SettingsPanel, backed by a
 * ProfileStore that supplies the profile list, saves edits, shapes tooltip text and is told about
 * each text field. A filtered list shows the store's profiles; choosing a row copies its values
 * into the Symbol, Type, Family and Dollars-per-point fields and keeps the row's canonical id as a
 * client property on the symbol field. The add and clear buttons build a ContractSpec from those
 * fields, hand it to the store and reload the list. The fee section is built by FeeTables, and
 * showFeesSection later finds its heading and table by component name to scroll to them and focus
 * a product.
 */
package com.calnera.bookmap.pipper.fees2;

import com.calnera.bookmap.pipper.fees.FeeProfile;
import com.calnera.bookmap.pipper.ui.FontSafe;
import com.calnera.bookmap.pipper.ui.HoverTips;
import com.calnera.bookmap.pipper.ui.LocaleNumbers;
import com.calnera.bookmap.pipper.ui.PlaceholderComboBox;
import com.calnera.bookmap.pipper.ui.SettingsPanel;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JViewport;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

/** Builds the settings panel for instrument profiles and fees. */
public final class InstrumentSettingsPanel {
    /**
     * Name of the "Fees" section's heading label inside the built panel;
     * {@link #showFeesSection} finds it to scroll there.
     */
    public static final String FEES_SECTION = "pipper.settings.feesSection";

    /**
     * Link between the panel and the owner of the profiles: only getInstruments, saveInstrument,
     * describeSymbol and bindInputField must be implemented, and the other members have defaults
     * that report nothing saved or applied.
     */
    public interface ProfileStore {
        List<ContractSpec> getInstruments();

        void saveInstrument(ContractSpec instrument);

        /** Fee profiles; none by default. */
        default List<FeeProfile> getFeeProfiles() {
            return Collections.emptyList();
        }

        /** @return whether the fee profile was saved; false by default. */
        default boolean saveFeeProfile(FeeProfile profile) {
            return false;
        }

        /** @return whether the asset default was applied; false by default. */
        default boolean applyAssetDefault(String productSymbol) {
            return false;
        }

        /** Saves a fee profile and reports the outcome through the callback. */
        default boolean saveFeeProfileWithCallback(
                FeeProfile profile, Callback callback) {
            // The callback runs before this method returns, with an empty message on success and a
            // fixed text on failure; the method returns true whether or not the save worked, so
            // the outcome reaches the caller only through the callback.
            boolean ready = saveFeeProfile(profile);
            if (callback != null) {
                callback.completed(ready, ready
                    ? "" : "Fee profile was not saved.");
            }
            return true;
        }

        /** Applies a product's asset default and reports the outcome through the callback. */
        default boolean applyAssetDefaultWithCallback(
                String productSymbol, Callback callback) {
            // As in saveFeeProfileWithCallback, true is returned either way, and with a null
            // callback the outcome of applyAssetDefault is not reported anywhere.
            boolean ready = applyAssetDefault(productSymbol);
            if (callback != null) {
                callback.completed(ready, ready
                    ? "" : "Asset default was not applied.");
            }
            return true;
        }

        /**
         * Receives whether the action took effect and a message that is empty when it did.
         */
        interface Callback {
            void completed(boolean saved, String message);
        }

        /** Returns the tooltip text to show for the given text. */
        String describeSymbol(String productSymbol);

        /** Registers a text field of the panel with the store. */
        void bindInputField(JTextComponent field);

        /** Optional component that prompts are shown over. */
        default Component getDialogOwner() {
            return null;
        }
    }

    private InstrumentSettingsPanel() {
    }

    /** Parses the Dollars-per-point field; blank or unreadable input means 0, i.e. "not set". */
    static double parseDollars(String value) {
        // The parsed number is returned as is, so a negative entry passes through here; only the
        // RuntimeException path maps to 0.
        try {
            return LocaleNumbers.parseNumber(value);
        } catch (RuntimeException e) {
            return 0d;
        }
    }

    /**
     * Null, AUTO and UNKNOWN share one label so unset types look the same in the list and in the
     * Type box; every other class is labelled by ContractSpec.categoryLabel.
     */
    static String typeLabel(ContractSpec.AssetClass assetClass) {
        if (assetClass == null || assetClass == ContractSpec.AssetClass.AUTO
            || assetClass == ContractSpec.AssetClass.UNKNOWN) {
            return "Type not set";
        }
        return ContractSpec.categoryLabel(assetClass);
    }

    /**
     * Creates a new SettingsPanel and fills it through populatePanel.
     */
    public static JComponent createPanel(ProfileStore profiles) {
        SettingsPanel panel = new SettingsPanel();
        populatePanel(panel, profiles);
        return panel;
    }

    /** Fills {@code panel} with the instrument profile and fee controls. */
    public static void populatePanel(SettingsPanel panel, ProfileStore profiles) {
        panel.addLabel("Instrument profiles")
            .setName("pipper.instrumentProfiles.heading");
        // Every tooltip text passes through describeSymbol, so the store decides the final text
        // shown for each control.
        panel.addMutedText("Set the type of an instrument when Bookmap does not say.")
            .setToolTipText(profiles.describeSymbol(
                "Futures settings apply to every expiry of that product on "
                + "that exchange; the dollar value per point stays with each "
                + "contract. For an instrument whose type is not set, pick "
                + "its type and family (for example ES). Your past trades are "
                + "regrouped when shown; nothing saved is rewritten."));
        JTextField search = new JTextField(12);
        search.getAccessibleContext().setAccessibleName("Search");
        search.setToolTipText(profiles.describeSymbol(
            "Type part of a symbol to filter the list. Filtering changes nothing."));
        // Each text field is handed to bindInputField right after it is set up; four fields are
        // handed over: search, symbol, family and dollars per point.
        profiles.bindInputField(search);
        panel.addRow("Search", search);

        // The model holds only what the list shows; every refresh clears it and refills it from
        // the store through filterList.
        DefaultListModel<ContractSpec> model = new DefaultListModel<>();
        JList<ContractSpec> instruments = new HoverTips.HoverList<>(model);
        instruments.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        instruments.setVisibleRowCount(6);
        instruments.getAccessibleContext().setAccessibleName("Instrument profiles");
        // Example: a profile with description ES, type FUTURE and tag ES renders as "ES —
        // <category label> — ES · all contracts", while an empty tag leaves only the description
        // and type label; getTag is expected to be non-null here.
        instruments.setCellRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value,
                                                          int index, boolean selected,
                                                          boolean focused) {
                ContractSpec instrument = (ContractSpec) value;
                String tag = instrument.getTag();
                return super.getListCellRendererComponent(list,
                    instrument.getDescription() + " \u2014 " + typeLabel(instrument.getAssetClass())
                        + (tag.isEmpty() ? "" : " \u2014 " + tag
                            + " \u00b7 all contracts"),
                    index, selected, focused);
            }
        });
        panel.add(new JScrollPane(instruments));

        // Selecting a row fills the symbol and remembers the row's canonical id.
        JTextField symbol = new JTextField(10);
        symbol.getAccessibleContext().setAccessibleName("Symbol");
        symbol.setToolTipText(profiles.describeSymbol(
            "Enter a symbol to add an instrument that Pipper has not "
                + "seen in this session."));
        profiles.bindInputField(symbol);
        // Any edit of the symbol forgets the remembered canonical id.
        symbol.getDocument().addDocumentListener(
            new DocumentListener() {
                @Override
                public void insertUpdate(DocumentEvent e) {
                    // All three document events clear the id, so any change to the symbol text,
                    // typed or set in code, drops it.
                    symbol.putClientProperty(
                        "instrumentCanonicalId", null);
                }

                @Override
                public void removeUpdate(DocumentEvent e) {
                    symbol.putClientProperty(
                        "instrumentCanonicalId", null);
                }

                @Override
                public void changedUpdate(DocumentEvent e) {
                    symbol.putClientProperty(
                        "instrumentCanonicalId", null);
                }
            });
        panel.addRow("Symbol", symbol);
        // The types that can be chosen; AUTO stands for "Type not set".
        JComboBox<ContractSpec.AssetClass> assetClass = new PlaceholderComboBox<>(
            new ContractSpec.AssetClass[]{
                ContractSpec.AssetClass.AUTO,
                ContractSpec.AssetClass.FUTURE,
                ContractSpec.AssetClass.STOCK,
                ContractSpec.AssetClass.CRYPTO
            });
        assetClass.getAccessibleContext().setAccessibleName("Type");
        // Enum items are drawn through typeLabel so AUTO reads "Type not set"; any other value is
        // drawn as it is.
        assetClass.setRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value,
                                                          int index, boolean selected,
                                                          boolean focused) {
                Object shown = value instanceof ContractSpec.AssetClass
                    ? typeLabel((ContractSpec.AssetClass) value) : value;
                return super.getListCellRendererComponent(list, shown, index,
                    selected, focused);
            }
        });
        panel.addRow("Type", assetClass);

        JTextField tag = new JTextField(10);
        tag.getAccessibleContext().setAccessibleName("Family");
        tag.setToolTipText(profiles.describeSymbol(
            "The family Stats groups this instrument under, such as ES "
                + "or NQ. Leave blank for Unclassified."));
        profiles.bindInputField(tag);
        panel.addRow("Family", tag);
        JTextField rate = new JTextField(10);
        rate.getAccessibleContext().setAccessibleName("Dollars per point");
        rate.setToolTipText(profiles.describeSymbol(
            "Optional. Dollars per full point for this contract. Stocks "
                + "always use $1 per point per share. Fees are set below."));
        profiles.bindInputField(rate);
        panel.addRow("Dollars per point", rate);
        JButton add = new JButton("Add / save instrument");
        add.setToolTipText(profiles.describeSymbol(
            "Save this instrument's type and family. For futures it "
                + "covers every expiry of the product; the dollars per point "
                + "stays with this contract."));
        // Besides removing the family, this button saves the type as AUTO and keeps the current
        // dollars per point, as its confirmation prompt states.
        JButton remove = new JButton("Clear family");
        remove.getAccessibleContext().setAccessibleName("Clear family");
        remove.setToolTipText(profiles.describeSymbol(
            "Take the family off so Stats shows this instrument as "
                + "Unclassified. Its trades and dollars per point are unchanged."));
        panel.addGroup(new JComponent[]{add, remove});

        // Rebuilds the list from a fresh getInstruments call using the current search text; it
        // runs once now, after every search edit and after each save.
        Runnable refreshList = () -> filterList(profiles.getInstruments(), search.getText(), model);
        refreshList.run();
        search.getDocument().addDocumentListener(new DocumentListener() {
            @Override public void insertUpdate(DocumentEvent event) { refreshList.run(); }
            @Override public void removeUpdate(DocumentEvent event) { refreshList.run(); }
            @Override public void changedUpdate(DocumentEvent event) { refreshList.run(); }
        });

        // Events while the selection is still adjusting are ignored, as is a cleared selection, so
        // refiltering the list (which empties the model and the selection) leaves the fields
        // holding their last values.
        instruments.addListSelectionListener(event -> {
            ContractSpec selected = instruments.getSelectedValue();
            if (!event.getValueIsAdjusting() && selected != null) {
                // setText fires the symbol field's document listener, which clears the id, so the
                // id has to be stored after the text; swapping these two lines would lose it every
                // time.
                symbol.setText(selected.getDescription());
                symbol.putClientProperty("instrumentCanonicalId", selected.getSymbol());
                // Any class outside FUTURE, STOCK and CRYPTO, such as UNKNOWN, is shown as AUTO
                // because the Type box offers only those four items.
                assetClass.setSelectedItem(selected.getAssetClass() == ContractSpec.AssetClass.FUTURE
                    || selected.getAssetClass() == ContractSpec.AssetClass.STOCK
                        || selected.getAssetClass() == ContractSpec.AssetClass.CRYPTO
                    ? selected.getAssetClass() : ContractSpec.AssetClass.AUTO);
                tag.setText(selected.getTag());
                // A rate of zero or below shows as an empty field, which parseDollars reads back
                // as 0 on the next save.
                rate.setText(selected.getRate() > 0d ? Double.toString(selected.getRate()) : "");
            }
        });
        add.addActionListener(event -> {
            // userKey decides whether the typed text is usable at all; a null key means nothing is
            // saved and the list is not refreshed.
            ProductKey normalized = ProductKey.userKey(symbol.getText());
            if (normalized == null) {
                return;
            }
            // Prefer the canonical id remembered from the selected row.
            Object cached = symbol.getClientProperty("instrumentCanonicalId");
            // With no row selected, or after the symbol was edited, the id falls back to the key
            // userKey builds from the typed text, so the profile is saved under a new id rather
            // than the row's.
            String canonical = cached instanceof String
                ? (String) cached : normalized.getKey();
            double dollarPerPoint = parseDollars(rate.getText());
            ContractSpec.AssetClass choice =
                (ContractSpec.AssetClass) assetClass.getSelectedItem();
            // The saved description is the symbol from the ProductKey, not the raw field text,
            // while the family is the raw tag text.
            profiles.saveInstrument(new ContractSpec(
                canonical,
                normalized.getSymbol(),
                choice,
                dollarPerPoint,
                tag.getText()));
            refreshList.run();
        });
        remove.addActionListener(event -> {
            Object cached = symbol.getClientProperty("instrumentCanonicalId");
            // Only the selection listener sets the id, so clearing works only for a row picked
            // from the list whose symbol has not been edited since.
            if (!(cached instanceof String)) {
                return;
            }
            String message = "Clear the family for " + symbol.getText() + "?"
                + "\nCurrent Family: " + tag.getText()
                + "\n\nFamily will be blank and Type will become Type not set."
                + "\nThe current Dollars per point entry will be saved"
                + "\n(an unreadable value means no override)."
                + "\nRecorded trades and fees will not change.";
            Object[] options = {"Clear family", "Cancel"};
            // Show the prompt over the dialog owner when there is one.
            Component owner = profiles.getDialogOwner();
            if (owner == null) {
                owner = remove;
            }
            // Option 0 is "Clear family" and "Cancel" is preselected; any result other than 0
            // stops here without changing a field.
            int choice = FontSafe.showSelectOption(
                owner,
                message,
                "Pipper — Clear family",
                2,
                options, options[1], null);
            if (choice != 0) {
                return;
            }
            double dollarPerPoint = parseDollars(rate.getText());
            // The Type and Family fields are reset before saving so the form matches what is
            // stored; the symbol field is not touched, so the remembered id survives, and here the
            // raw symbol text is saved as the description, unlike the add path.
            assetClass.setSelectedItem(ContractSpec.AssetClass.AUTO);
            tag.setText("");
            profiles.saveInstrument(new ContractSpec(
                (String) cached,
                symbol.getText(),
                ContractSpec.AssetClass.AUTO,
                dollarPerPoint,
                ""));
            refreshList.run();
        });

        // Fee schedule, below the instrument profiles.
        panel.addLabel("Fees")
            .setName(FEES_SECTION);
        panel.addMutedText(
                "What you pay per trade, for each instrument.")
            .setToolTipText(profiles.describeSymbol(
                "Set what you pay per trade for each instrument. Trades "
                + "that close after you save use it. Trades already closed "
                + "keep what was recorded; you can enter a fee on any of "
                + "them in the Review editor. Choose No execution fee to "
                + "record $0.00."));
        // showFeesSection looks for a JPanel named "pipper.settings.feeTable", so the fee table
        // built here must carry that name for product focusing to work.
        FeeTables.createFeeTable(panel, profiles);

    }

    /**
     * Scrolls the settings page to the "Fees" section and focuses the given
     * product in the fee table. Runs later on the event thread, after
     * pending layout.
     */
    public static void showFeesSection(Container root, String productSymbol) {
        SwingUtilities.invokeLater(() -> {
            // Both lookups happen inside the deferred task, so the panel must already be under
            // root when the task runs; if the heading is missing, nothing is scrolled or focused.
            Component heading = findByName(root, FEES_SECTION);
            if (!(heading instanceof JComponent)) {
                return;
            }
            JComponent section = (JComponent) heading;
            // Walk up to the component shown inside the scroll viewport.
            Container viewport = section.getParent();
            // If no ancestor of the heading sits directly in a JViewport, viewport ends up null,
            // the heading is not scrolled to, and the fee table is still focused.
            while (viewport != null
                    && !(viewport.getParent() instanceof JViewport)) {
                viewport = viewport.getParent();
            }
            // This gives the heading's rectangle in the coordinates of the viewport's child, which
            // is what scrollRectToVisible on that child expects.
            Rectangle bounds = SwingUtilities.convertRectangle(
                section.getParent(), section.getBounds(),
                viewport == null ? section : viewport);
            if (viewport instanceof JComponent) {
                // Ask for at least a viewport's height so the section heading
                // ends up at the top.
                Rectangle visible = ((JComponent) viewport).getVisibleRect();
                ((JComponent) viewport).scrollRectToVisible(
                    new Rectangle(bounds.x, bounds.y, bounds.width,
                        Math.max(bounds.height, visible.height)));
            }
            Component tableComponent = findByName(root, "pipper.settings.feeTable");
            if (!(tableComponent instanceof JPanel)) {
                return;
            }
            FeeTables.focusProduct((JPanel) tableComponent, productSymbol);
        });
    }

    /** Finds a component by its component name, searching nested containers. */
    private static Component findByName(Container root, String name) {
        if (root == null) {
            return null;
        }
        for (Component child : root.getComponents()) {
            // The search is depth-first in component order and stops at the first match, so a
            // matching name nested in an earlier child wins over a later sibling with the same
            // name.
            if (name.equals(child.getName())) {
                return child;
            }
            if (child instanceof Container) {
                Component found = findByName((Container) child, name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static void filterList(List<ContractSpec> instruments, String query,
                           DefaultListModel<ContractSpec> model) {
        // Example: a query of " es " becomes "ES" and keeps rows whose description or tag contains
        // "es" in any case; a null or blank query keeps every row.
        String normalizedQuery = query == null ? "" : query.trim().toUpperCase(Locale.ROOT);
        // The copy is taken before the model is cleared, and a null list just leaves the model
        // empty.
        List<ContractSpec> snapshot = instruments == null
            ? new ArrayList<>() : new ArrayList<>(instruments);
        model.clear();
        for (ContractSpec instrument : snapshot) {
            if (normalizedQuery.isEmpty()
                || instrument.getDescription().toUpperCase(Locale.ROOT).contains(normalizedQuery)
                || instrument.getTag().toUpperCase(Locale.ROOT).contains(normalizedQuery)) {
                model.addElement(instrument);
            }
        }
    }

}
