package com.calnera.bookmap.pipper.categories;

import com.calnera.bookmap.pipper.journal2.PanelFactory;
import com.calnera.bookmap.pipper.ui.PlaceholderComboBox;

import java.awt.BorderLayout;
import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The category pickers shown in Review.
 */
public final class ReviewCategoriesPanel extends JPanel {

    private final Supplier<CategoryCodec.Catalog> source;
    private final Runnable onChange;
    private final Color accentColor;
    private final Color labelColor;
    private final JPanel rows;
    private String selectedKey;
    private boolean updating;
    /** The placeholder entry in each combo. */
    public static final String EMPTY_VALUE = "\u2014";

    /** One label and combo per active category; hidden while there are
     * none. */
    public ReviewCategoriesPanel(Supplier<CategoryCodec.Catalog> source,
            Runnable onChange, Color background, Color accent,
            Color label) {
        super(new BorderLayout());
        rows = PanelFactory.createWrapPanel(background, 6, 2);
        add(rows, BorderLayout.CENTER);
        this.source = source;
        this.onChange = onChange;
        this.accentColor = accent;
        this.labelColor = label;
        setName("pipper.review.categories");
        setBackground(background);
        setAlignmentX(LEFT_ALIGNMENT);
        setVisible(false);
    }

    /** The current selection key after edits. */
    public String getSelectedKey() {
        return selectedKey;
    }

    /** Rebuilds the rows for the given key; while it runs, selection
     * changes do not fire the change callback. */
    public void rebuild(String key) {
        // selectedKey starts from the given key and then follows the user's edits.
        this.selectedKey = key;
        // This stays true until the finally block, so the setSelectedItem calls below do not fire
        // onChange.
        updating = true;
        try {
            // Removing the old rows also drops their combos and the listeners on them.
            rows.removeAll();
            List<CategoryCodec.Category> categories =
                    source.get().activeCategories();
            for (CategoryCodec.Category category : categories) {
                JLabel name = new JLabel(category.name + ":");
                name.setForeground(labelColor);
                JComboBox<String> box = new PlaceholderComboBox<>();
                box.setName("pipper.review.categories.box");
                box.getAccessibleContext().setAccessibleName(
                        category.name);
                // The dash always comes first, so a category with no saved value shows it.
                box.addItem(EMPTY_VALUE);
                List<CategoryCodec.Value> values =
                        new ArrayList<>(category.activeValues());
                // The key stores the value id; find its label to select.
                String savedId = CategoryCodec.valueIdFor(key, category.id);
                String savedName = CategoryCodec.labelFor(key,
                        category.id);
                String select = null;
                for (CategoryCodec.Value value : values) {
                    box.addItem(value.label);
                    if (value.id.equals(savedId)) {
                        select = value.label;
                    }
                }
                // A saved value that is no longer active stays visible as
                // its own entry.
                if (savedId != null && select == null) {
                    // The inactive saved value is selected under its own entry, so it is shown
                    // rather than silently cleared.
                    select = savedName + " (saved)";
                    box.addItem(select);
                }
                box.setSelectedItem(select == null ? EMPTY_VALUE : select);
                // A copy for the listener: null when no value was saved for this category.
                final String chosenForValue = select;
                box.addActionListener(event -> {
                    if (updating) {
                        return;
                    }
                    Object chosen = box.getSelectedItem();
                    if (chosen == null) {
                        return;
                    }
                    // Picking the original entry again takes this category's part from the key
                    // given to rebuild, leaving edits to other categories in place.
                    if (chosen.equals(chosenForValue)) {
                        // Back to the original entry: restore what was
                        // saved for this category.
                        this.selectedKey =
                                CategoryCodec.mergeCategory(
                                        this.selectedKey, key, category.id);
                        onChange.run();
                        return;
                    }
                    // The dash matches no label and leaves value null. When labels repeat, the
                    // last match wins.
                    CategoryCodec.Value value = null;
                    for (CategoryCodec.Value candidate : values) {
                        if (candidate.label.equals(chosen)) {
                            value = candidate;
                        }
                    }
                    this.selectedKey = CategoryCodec.withEntry(
                            this.selectedKey, category, value);
                    onChange.run();
                });
                rows.add(name);
                rows.add(box);
            }
            // With no categories the panel shows nothing at all.
            setVisible(!categories.isEmpty());
            revalidate();
            repaint();
        } finally {
            // The flag is cleared even if the rebuild throws, so later selections still report
            // changes.
            updating = false;
        }
    }
}
