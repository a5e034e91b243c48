/*
 * Builds a settings card where the user picks an example category from a combo box, types a name
 * and then adds, renames, retires or deletes categories with buttons. Each mutation selects a
 * category from the index-aligned categories list and checks its own rules. It then asks the
 * Host's CategoryStore for the change and, on success, calls finish. finish reloads the list,
 * shows the outcome in the problem label and calls Host.save. The updating flag stops the combo's
 * listener from overwriting the name field while reload replaces the model. Anything thrown by a
 * button's action becomes a message rather than propagating.
 */
package com.calnera.bookmap.pipper.examples;

import com.calnera.bookmap.pipper.ui.PlaceholderComboBox;
import com.calnera.bookmap.pipper.ui.SettingsPanel;

import java.awt.Component;
import java.awt.event.HierarchyEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JTextField;

/**
 * Settings card that adds, renames, retires and deletes the categories of the
 * chart examples.
 */
public final class ExampleCategoriesController {

    /** The section's title. */
    public static final String CATEGORIES_TITLE = "Example categories";

    public static final String HELP_TEXT =
            "The categories of your chart examples, the same list as Categories\u2026 in "
                    + "the Examples window. Retired ones stay on their examples. A category no "
                    + "example uses can be deleted.";

    /** Title of the delete confirmation. */
    public static final String DELETE_TITLE = "Pipper - Delete category";

    /** Why a category that examples still use is not deleted. */
    public static String usageMessage(int uses) {
        // Picks singular or plural from the count, e.g. 1 gives "Used by 1 example" and 3 gives
        // "Used by 3 examples".
        return "Used by " + uses + (uses == 1 ? " example" : " examples")
                + " (Recently deleted included). A category in use can be retired, not deleted.";
    }

    /** The question asked before a category is deleted. */
    public static String deleteMessage(String name) {
        return "Delete the category \"" + name + "\"?"
                + " No example uses it. This cannot be undone.";
    }

    /**
     * What this card needs from its owner: the category store, how many examples
     * use a category, a confirmation dialog and saving.
     */
    public interface Host {

        /** The example categories. */
        CategoryStore categories();

        /** How many examples use the category {@code id}. */
        int countUses(String id);

        /** Asks the user to confirm; {@code true} if they did. */
        boolean confirm(Component parent, String title, String message);

        /**
         * Called by finish after each successful change; anything it throws is swallowed there.
         */
        void save();
    }

    /**
     * Every read and change of the categories, and every usage count and confirmation, goes
     * through this Host.
     */
    private final Host store;

    /**
     * Holds the display labels of categories; a selected index here is looked up in the categories
     * list at the same index.
     */
    private final JComboBox<String> categoryList = new PlaceholderComboBox<>();
    private final JTextField nameField = new JTextField(16);
    /**
     * Written only through setProblem, which never leaves it with empty text.
     */
    private final SettingsPanel.WrappedLabel problemLabel;

    /** Index-aligned with {@code categoryList}. */
    private List<CategoryStore.Category> categories = new ArrayList<>();

    /**
     * True only inside reload, so selection events fired while the model is replaced do not copy a
     * name into the field.
     */
    private boolean updating;

    /**
     * Builds the card and adds it to {@code settings}.
     */
    public static ExampleCategoriesController create(SettingsPanel settings, Host store) {
        return new ExampleCategoriesController(settings, store);
    }

    private ExampleCategoriesController(SettingsPanel settings, Host store) {
        this.store = store;

        categoryList.setName("pipper.settings.exampleCategories.list");
        categoryList.getAccessibleContext().setAccessibleName("Example category");
        nameField.setName("pipper.settings.exampleCategories.name");
        nameField.getAccessibleContext().setAccessibleName("Category name");

        settings.addMutedText(HELP_TEXT);
        settings.addRow("Category", categoryList);
        settings.addRow("Name", nameField);
        // Each action is wrapped by button(), so a failure inside it shows as a message instead of
        // escaping the event handler.
        JButton delete = button("Delete", this::deleteCategory);
        settings.addGroup(
                button("Add", this::addCategory),
                button("Rename", this::renameCategory),
                button("Retire / bring back", this::retireCategory),
                delete
        );
        problemLabel = settings.addMutedText(" ");
        problemLabel.setName("pipper.settings.exampleCategories.problem");

        // A user's pick copies that category's name into the field, ready for Rename.
        categoryList.addActionListener(e -> {
            if (updating) return;
            CategoryStore.Category category = selectedCategory();
            if (category != null) nameField.setText(category.name);
        });

        // Reload whenever the list becomes visible, keeping the selected category.
        categoryList.addHierarchyListener(event -> {
            // Hiding the card does nothing; only a change that leaves the list showing reloads,
            // passing the id so the same category stays selected.
            if ((event.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0 && categoryList.isShowing()) {
                reload(idOf(selectedCategory()));
            }
        });

        // No preferred id, so the first category is selected, or none when the store has none.
        reload(null);
    }

    // ---- Mutations -----------------------------------------------------------

    private void addCategory() {
        String name = CategoryStore.normalizeName(nameField.getText());
        if (name.isEmpty()) {
            setProblem("Type a name.");
            return;
        }
        // Only active categories block a name, compared case-insensitively, so a retired
        // "Breakout" still lets "breakout" be added.
        for (CategoryStore.Category category : store.categories().readCategories()) {
            if (!category.retired && category.name.equalsIgnoreCase(name)) {
                setProblem("That name is already used.");
                return;
            }
        }
        CategoryStore.Category added = store.categories().addCategory(name);
        // A null result means the store did not add it; nothing is reloaded or saved.
        if (added == null) {
            setProblem("Could not save the categories.");
            return;
        }
        finish(added.id, "Added.");
    }

    private void renameCategory() {
        CategoryStore.Category category = selectedCategory();
        if (category == null) {
            setProblem("Pick a category first.");
            return;
        }
        String name = CategoryStore.normalizeName(nameField.getText());
        if (name.isEmpty()) {
            setProblem("Type a name.");
            return;
        }
        for (CategoryStore.Category other : store.categories().readCategories()) {
            // The category being renamed is skipped, so a change of case only, e.g. "trend" to
            // "Trend", is allowed.
            if (!other.id.equals(category.id) && !other.retired && other.name.equalsIgnoreCase(name)) {
                setProblem("That name is already used.");
                return;
            }
        }
        if (!store.categories().renameCategory(category.id, name)) {
            setProblem("Could not save the categories.");
            return;
        }
        finish(category.id, "Renamed; its examples follow.");
    }

    private void retireCategory() {
        CategoryStore.Category category = selectedCategory();
        if (category == null) {
            setProblem("Pick a category first.");
            return;
        }
        // Flips the flag: an active category is retired, a retired one is brought back.
        if (!store.categories().setRetired(category.id, !category.retired)) {
            setProblem("Could not save the categories.");
            return;
        }
        finish(category.id, category.retired ? "Brought back." : "Retired; its examples keep it.");
    }

    private void deleteCategory() {
        CategoryStore.Category category = selectedCategory();
        if (category == null) {
            setProblem("Pick a category first.");
            return;
        }

        // Checked before asking, so the user is never asked to confirm a delete that would be
        // refused.
        int uses = store.countUses(category.id);
        if (uses > 0) {
            // A category in use is never deleted; no confirmation is asked.
            setProblem(usageMessage(uses));
            return;
        }

        // A declined confirmation clears any earlier message instead of reporting anything.
        if (!store.confirm(categoryList, DELETE_TITLE, deleteMessage(category.name))) {
            setProblem(" ");
            return;
        }
        if (!store.categories().removeCategory(category.id)) {
            setProblem("Could not save the categories.");
            return;
        }
        // A null id makes reload fall back to the first remaining category.
        finish(null, "Deleted.");
    }

    /** Reloads, says what happened, and saves. A failing save is ignored. */
    private void finish(String selectId, String message) {
        // The reload comes first so the message describes the list already on screen, and saving
        // comes last.
        reload(selectId);
        setProblem(message);
        try {
            // A failing save leaves the success message in place.
            store.save();
        } catch (Throwable saveFailed) {
            // Ignored.
        }
    }

    // ---- Model ---------------------------------------------------------------

    private void reload(String selectId) {
        // Cleared in finally, so a failing read cannot leave the combo listener switched off.
        updating = true;
        try {
            categories = store.categories().readCategories();
            String[] items = new String[categories.size()];
            // The first item is the default and a matching id overrides it, e.g. selectId "b" in
            // [a, b, c] selects 1, while a null or unknown id keeps 0.
            int indexToSelect = categories.isEmpty() ? -1 : 0;
            for (int i = 0; i < categories.size(); i++) {
                items[i] = categories.get(i).displayLabel();
                if (categories.get(i).id.equals(selectId)) indexToSelect = i;
            }
            categoryList.setModel(new DefaultComboBoxModel<>(items));
            if (items.length == 0) {
                // An empty list still gets a width from the prototype.
                categoryList.setPrototypeDisplayValue("\u2014");
            } else {
                // With items present the width follows them again.
                categoryList.setPrototypeDisplayValue(null);
                categoryList.setSelectedIndex(indexToSelect);
            }
        } finally {
            updating = false;
        }
        // Runs after updating is cleared and sets the name from the new selection, or blank when
        // the list is empty.
        CategoryStore.Category selected = selectedCategory();
        nameField.setText(selected == null ? "" : selected.name);
    }

    private CategoryStore.Category selectedCategory() {
        int index = categoryList.getSelectedIndex();
        // An index with no matching entry, including -1 for no selection, yields null.
        return index < 0 || index >= categories.size() ? null : categories.get(index);
    }

    /** Tracked by id, because the index moves when the list is reloaded. */
    private static String idOf(CategoryStore.Category category) {
        return category == null ? null : category.id;
    }

    private void setProblem(String message) {
        // Null or empty becomes a single space, so the label never holds empty text.
        problemLabel.setText(message == null || message.isEmpty() ? " " : message);
    }

    private JButton button(String label, Runnable action) {
        JButton button = new JButton(label);
        button.addActionListener(e -> {
            try {
                // Throwable is caught, so errors as well as exceptions end up as the generic
                // message.
                action.run();
            } catch (Throwable boom) {
                // Errors from an action are shown in the problem label.
                setProblem("That did not go through.");
            }
        });
        return button;
    }
}
