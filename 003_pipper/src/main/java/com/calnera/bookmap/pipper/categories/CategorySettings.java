package com.calnera.bookmap.pipper.categories;

import com.calnera.bookmap.pipper.ui.PlaceholderComboBox;
import com.calnera.bookmap.pipper.ui.SettingsPanel;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JTextField;

/**
 * Settings -> Custom categories: add/rename/retire for the user's
 * categories and their values.
 */
public final class CategorySettings {

    /** The settings card title. */
    public static final String TITLE = "Custom categories";
    public static final String HELP_TEXT = "Your own categories, each with its own values. "
            + "Pick one value per category on a trade in Review. "
            + "Up to 20. Retired ones stay on the trades that have them.";
    /** The value-picker entry that stands for the category itself rather
     * than one of its values. */
    public static final String SELF_LABEL = "the category itself";

    /** What managing the categories needs from its host. */
    public interface CategoryStore {
        CategoryCodec.Catalog load();

        /** Saves the catalog; returns an error message, or null on
         * success. */
        String save(CategoryCodec.Catalog catalog);

        /** A fresh identifier. */
        default String newId() {
            // The default id comes from generateId, so it is time based with a short random
            // suffix.
            return CategoryFileStore.generateId();
        }
    }

    /** The prototype shown while a combo is empty. */
    private static final String EMPTY_MARK = "\u2014";

    private final CategoryStore store;
    private final JComboBox<String> categoryBox = newComboBox();
    /** First entry sets the category itself; the rest are its values. */
    private final JComboBox<String> valueBox = newComboBox();
    private final JTextField nameField = new JTextField(16);
    private final SettingsPanel.WrappedLabel problemLabel;
    private List<CategoryCodec.Category> categories = new ArrayList<>();
    private List<CategoryCodec.Value> values = new ArrayList<>();
    /**
     * While true, the category combo's listener does nothing, so refreshValues runs once after a
     * reload instead of once per model change.
     */
    private boolean loading;

    private static JComboBox<String> newComboBox() {
        JComboBox<String> box = new PlaceholderComboBox<>();
        // A fixed dash prototype keeps every combo the same size.
        box.setPrototypeDisplayValue(EMPTY_MARK);
        return box;
    }

    /** Refills a combo; an empty list keeps the dash prototype. */
    private static void fillBox(JComboBox<String> box, List<String> entries) {
        box.setModel(new DefaultComboBoxModel<>(
                entries.toArray(new String[0])));
        // A null prototype lets the combo size itself from its entries.
        box.setPrototypeDisplayValue(entries.isEmpty()
                ? EMPTY_MARK : null);
    }

    /** Convenience entry point for Settings. */
    public static CategorySettings create(SettingsPanel panel,
            CategoryStore store) {
        return new CategorySettings(panel, store);
    }

    private CategorySettings(SettingsPanel panel, CategoryStore store) {
        this.store = store;
        categoryBox.setName("pipper.settings.categories.list");
        valueBox.setName("pipper.settings.categories.values");
        categoryBox.getAccessibleContext().setAccessibleName("Category");
        valueBox.getAccessibleContext().setAccessibleName("Value");
        nameField.setName("pipper.settings.categories.name");
        nameField.getAccessibleContext().setAccessibleName("Name");
        panel.addMutedText(HELP_TEXT);
        panel.addRow("Category", categoryBox);
        panel.addRow("Value", valueBox);
        panel.addRow("Name", nameField);
        // Each action loads the catalog fresh. A catalog operation returns either a refusal string
        // or the updated catalog, and showResult sorts out which.
        Runnable add = () -> showResult(store.load().addCategory(
                nameField.getText(), store.newId()));
        Runnable addValue = () -> {
            CategoryCodec.Category category = selectedCategory();
            showResult(category == null
                    ? "Pick a category first."
                    : store.load().addValue(category.id,
                            nameField.getText(), store.newId()));
        };
        // What you rename or retire is whatever the picker selects: the
        // category itself or one of its values.
        Runnable rename = () -> {
            CategoryCodec.Category category = selectedCategory();
            CategoryCodec.Value value = selectedValue();
            showResult(category == null ? "Pick a category first."
                    : store.load().renameItem(category.id,
                            value == null ? null : value.id,
                            nameField.getText()));
        };
        Runnable retire = () -> {
            CategoryCodec.Category category = selectedCategory();
            CategoryCodec.Value value = selectedValue();
            showResult(category == null ? "Pick a category first."
                    : store.load().retireItem(category.id,
                            value == null ? null : value.id));
        };
        // A value is added to the category selected in the picker.
        panel.addGroup(newButton("Add category", add),
                newButton("Add value", addValue),
                newButton("Rename", rename), newButton("Retire", retire));
        // Shows the last refusal; a blank space when there is none.
        problemLabel = panel.addMutedText(" ");
        problemLabel.setName("pipper.settings.categories.problem");
        categoryBox.addActionListener(event -> {
            if (!loading) refreshValues();
        });
        reloadCategories(null);
    }

    /** The problem currently shown. */
    public String getProblem() {
        return problemLabel.getText();
    }

    private void showResult(Object outcome) {
        if (outcome instanceof String) {
            // A string is a refusal; anything else is the updated catalog.
            problemLabel.setText((String) outcome);
            return;
        }
        // The selected id is taken before saving so the reload can select the same category again.
        String keepCategory = selectedCategory() == null
                ? null : selectedCategory().id;
        String problem = store.save((CategoryCodec.Catalog) outcome);
        // On a failed save the message is shown and the name field and the lists stay as they are.
        if (problem != null) {
            problemLabel.setText(problem);
            return;
        }
        problemLabel.setText(" ");
        // The name field is cleared only after a successful save.
        nameField.setText("");
        reloadCategories(keepCategory);
    }

    /** Reloads the active categories, keeping the given one selected. */
    public void reloadCategories(String keepId) {
        loading = true;
        try {
            categories = store.load().activeCategories();
            ArrayList<String> names = new ArrayList<>();
            // With no categories the index is -1. Otherwise the first entry is the default, and a
            // matching keepId replaces it.
            int select = categories.isEmpty() ? -1 : 0;
            for (int i = 0; i < categories.size(); i++) {
                names.add(categories.get(i).name);
                // A null keepId never matches, because equals(null) is false.
                if (categories.get(i).id.equals(keepId)) select = i;
            }
            // With no category to keep, select the last one.
            if (keepId == null && !categories.isEmpty()) {
                select = categories.size() - 1;
            }
            fillBox(categoryBox, names);
            // At -1 the combo is left with nothing selected.
            if (select >= 0) {
                categoryBox.setSelectedIndex(select);
            }
        } finally {
            loading = false;
        }
        // This runs after loading is reset, so the value list is refreshed exactly once.
        refreshValues();
    }

    private void refreshValues() {
        CategoryCodec.Category category = selectedCategory();
        // values must stay index-aligned with the value combo minus its leading self entry.
        values = category == null
                ? new ArrayList<>() : category.activeValues();
        // First entry is the category itself, then its active values.
        ArrayList<String> entries = new ArrayList<>();
        entries.add(SELF_LABEL);
        for (CategoryCodec.Value value : values) {
            entries.add(value.label);
        }
        // The value combo always holds SELF_LABEL, so it never takes the empty-dash prototype.
        fillBox(valueBox, entries);
    }

    private CategoryCodec.Category selectedCategory() {
        int index = categoryBox.getSelectedIndex();
        return index >= 0 && index < categories.size()
                ? categories.get(index) : null;
    }

    /** The selected value, or null when the category itself is chosen.
     * The list carries one leading self entry, so position n is
     * {@code values.get(n - 1)}. */
    private CategoryCodec.Value selectedValue() {
        // The self entry at 0 maps to -1 and no selection maps to -2. Both give null, which means
        // the category itself.
        int index = valueBox.getSelectedIndex() - 1;
        return index >= 0 && index < values.size()
                ? values.get(index) : null;
    }

    private static JButton newButton(String label, Runnable action) {
        JButton button = new JButton(label);
        button.setName("pipper.settings.categories."
                + label.toLowerCase(Locale.ROOT).replace(' ', '.'));
        button.addActionListener(event -> action.run());
        return button;
    }
}
