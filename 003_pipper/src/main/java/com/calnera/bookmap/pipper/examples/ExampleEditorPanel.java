/*
 * Builds the form for one chart example. It holds category checkboxes read from a CategoryStore, a
 * field that adds a new category, and a setup combo with a "none" entry. Below these sit a tags
 * field with clickable suggestions and a wrapping description area. The owner fills it with
 * setValues and reads it back with selectedCategories, selectedSetup, tags and description.
 * categoryBoxes maps each shown category id to its checkbox in store order. It is rebuilt from the
 * store on every setValues or added category, carrying over the boxes already ticked.
 */
package com.calnera.bookmap.pipper.examples;

import com.calnera.bookmap.pipper.ui.PlaceholderComboBox;
import com.calnera.bookmap.pipper.ui.WrapLayout;

import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * The categories, setup, tags and description fields of a chart example.
 */
final class ExampleEditorPanel extends JPanel {
    
    private static final long serialVersionUID = 1L;
    /**
     * First setup item; selectedSetup turns it into null.
     */
    static final String NONE_LABEL = "\u2014 none \u2014";

    private final CategoryStore categoryStore;
    /**
     * Never null after construction; a null argument becomes an empty list.
     */
    private final List<String> tagHints;

    private final JPanel categoryPanel = new JPanel(new WrapLayout(8, 2));
    /**
     * Insertion order follows the store, so selectedCategories returns ids in the order the boxes
     * are shown.
     */
    private final LinkedHashMap<String, JCheckBox> categoryBoxes = new LinkedHashMap<>();
    private final JTextField newCategoryField = new JTextField(14);

    private final JComboBox<String> setupCombo;

    private final JTextField tagsField = new JTextField(28);
    private final JPanel tagHintPanel = new JPanel(new WrapLayout(4, 2));

    private final JTextArea descriptionArea = new JTextArea(3, 32);

    ExampleEditorPanel(CategoryStore categoryStore, List<String> tagHints,
                       List<String> setupNames, java.util.function.UnaryOperator<String> text,
                       Consumer<JTextComponent> applyComposeFixes) {
        super(new GridBagLayout());
        this.categoryStore = categoryStore;
        this.tagHints = tagHints == null ? Collections.emptyList() : tagHints;
        setName("pipper.examples.editor");

        // Setup names go in trimmed and untranslated.
        List<String> setupItems = new ArrayList<>();
        setupItems.add(NONE_LABEL);
        if (setupNames != null) {
            for (String name : setupNames) {
                // Null and blank names are dropped and the rest trimmed, e.g. " Breakout " becomes
                // "Breakout".
                if (name != null && !name.trim().isEmpty()) setupItems.add(name.trim());
            }
        }
        setupCombo = new PlaceholderComboBox<>(setupItems.toArray(new String[0]));
        setupCombo.getAccessibleContext().setAccessibleName("Setup");

        categoryPanel.setOpaque(false);
        tagHintPanel.setOpaque(false);

        newCategoryField.getAccessibleContext().setAccessibleName("New category name");
        tagsField.getAccessibleContext().setAccessibleName("Tags");
        // Only this tooltip passes through the text function; the labels and button text do not.
        tagsField.setToolTipText(text.apply("Short tags, separated by commas. A click on a suggestion below adds it."));
        descriptionArea.setLineWrap(true);
        descriptionArea.setWrapStyleWord(true);
        descriptionArea.getAccessibleContext().setAccessibleName("Description");

        // Applied to the two single-line fields only, not to the description area.
        if (applyComposeFixes != null) {
            applyComposeFixes.accept(newCategoryField);
            applyComposeFixes.accept(tagsField);
        }

        JButton newCategoryButton = new JButton("Add category");
        newCategoryButton.addActionListener(e -> addCategory());
        // Enter in the field does the same as the button.
        newCategoryField.addActionListener(e -> addCategory());

        // One constraints object is reused for every cell: column 0 holds labels and column 1 the
        // fields, and each row resets only what changes.
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 0;
        c.anchor = GridBagConstraints.NORTHWEST;
        c.insets = new Insets(2, 0, 2, 8);
        add(new JLabel("Categories:"), c);
        c.gridx = 1;
        c.weightx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        add(categoryPanel, c);

        // Row 1 inherits gridx 1 and horizontal fill from row 0, so the new-category row sits
        // under the checkboxes with no label.
        c.gridy = 1;
        JPanel newRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
        newRow.setOpaque(false);
        newRow.add(newCategoryField);
        newRow.add(newCategoryButton);
        add(newRow, c);

        c.gridx = 0;
        c.gridy = 2;
        c.weightx = 0;
        c.fill = GridBagConstraints.NONE;
        add(new JLabel("Setup:"), c);
        c.gridx = 1;
        c.anchor = GridBagConstraints.WEST;
        add(setupCombo, c);

        c.gridx = 0;
        c.gridy = 3;
        c.anchor = GridBagConstraints.NORTHWEST;
        add(new JLabel("Tags:"), c);
        c.gridx = 1;
        c.weightx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        add(tagsField, c);

        c.gridy = 4;
        add(tagHintPanel, c);

        c.gridx = 0;
        c.gridy = 5;
        c.weightx = 0;
        c.fill = GridBagConstraints.NONE;
        add(new JLabel("Description:"), c);
        c.gridx = 1;
        c.weightx = 1;
        // Only the description takes weighty, so it gets any extra height.
        c.weighty = 1;
        c.fill = GridBagConstraints.BOTH;
        // The description wraps; it never scrolls sideways.
        JScrollPane descriptionScroll = new JScrollPane(descriptionArea);
        descriptionScroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        // A translucent line border in the text colour.
        java.awt.Color textColor = descriptionArea.getForeground() == null
                ? java.awt.Color.GRAY
                : descriptionArea.getForeground();
        descriptionScroll.setBorder(BorderFactory.createLineBorder(
                new java.awt.Color(textColor.getRed(), textColor.getGreen(), textColor.getBlue(), 140)));
        add(descriptionScroll, c);

        // Built once; the suggestions do not change after construction.
        rebuildTagHints();
    }

    /**
     * Fills the form. The categories already ticked stay ticked, together with
     * {@code existingCategories}.
     */
    void setValues(List<String> existingCategories, String existingSetup, List<String> existingTags,
                   String existingDescription) {
        List<String> categoryIds = existingCategories == null ? Collections.emptyList() : existingCategories;
        // On the first call no boxes exist yet, so only existingCategories end up ticked.
        rebuildCategoryBoxes(categoryIds);

        setupCombo.setSelectedItem(existingSetup == null ? NONE_LABEL : existingSetup);
        // A setup that is not in the list is added to it.
        if (existingSetup != null && !existingSetup.equals(setupCombo.getSelectedItem())) {
            setupCombo.addItem(existingSetup);
            setupCombo.setSelectedItem(existingSetup);
        }
        // Joined with ", ", the form tags() parses back.
        tagsField.setText(existingTags == null ? "" : String.join(", ", existingTags));
        descriptionArea.setText(existingDescription == null ? "" : existingDescription);
    }

    List<String> selectedCategories() {
        List<String> ids = new ArrayList<>();
        for (Map.Entry<String, JCheckBox> entry : categoryBoxes.entrySet()) {
            if (entry.getValue().isSelected()) ids.add(entry.getKey());
        }
        return ids;
    }

    String selectedSetup() {
        Object value = setupCombo.getSelectedItem();
        // The none entry, or no selection, reads as null.
        return value == null || NONE_LABEL.equals(value) ? null : value.toString();
    }

    List<String> tags() {
        return ExampleStore.parseTags(tagsField.getText());
    }

    String description() {
        return descriptionArea.getText().trim();
    }

    private void rebuildCategoryBoxes(List<String> selectedCategories) {
        // Read before removeAll, because clearing categoryBoxes would lose which boxes were
        // ticked.
        List<String> keepSelected = selectedCategories();
        categoryPanel.removeAll();
        categoryBoxes.clear();
        for (CategoryStore.Category category : categoryStore.readCategories()) {
            // A box is ticked if requested or already ticked, e.g. requested [a] with b ticked
            // gives a and b.
            boolean selected = selectedCategories.contains(category.id) || keepSelected.contains(category.id);
            // A retired category is shown only where it is ticked, so an example
            // filed under it keeps it.
            if (category.retired && !selected) continue;
            JCheckBox box = new JCheckBox(category.displayLabel(), selected);
            box.setName("pipper.examples.category." + category.id);
            box.setOpaque(false);
            categoryBoxes.put(category.id, box);
            categoryPanel.add(box);
        }
        categoryPanel.revalidate();
        categoryPanel.repaint();
    }

    private void addCategory() {
        CategoryStore.Category created = categoryStore.addCategory(newCategoryField.getText());
        // Null means nothing was created; the typed text stays in the field.
        if (created == null) return;
        List<String> selected = new ArrayList<>(selectedCategories());
        // The new category is ticked along with those already ticked.
        selected.add(created.id);
        rebuildCategoryBoxes(selected);
        newCategoryField.setText("");
        // Refit the window to the new checkbox.
        java.awt.Window owner = SwingUtilities.getWindowAncestor(this);
        if (owner != null) owner.pack();
    }

    private void rebuildTagHints() {
        tagHintPanel.removeAll();
        int shown = 0;
        for (String hint : tagHints) {
            // At most twelve chips are made; shown stays above zero exactly when there is at least
            // one hint.
            if (shown++ >= 12) break;
            JButton chip = new JButton(hint);
            chip.setName("pipper.examples.tagHint");
            chip.setMargin(new Insets(0, 4, 0, 4));
            chip.addActionListener(e -> {
                // A click adds the tag, once, case-insensitively.
                List<String> current = new ArrayList<>(tags());
                boolean present = false;
                for (String tag : current) {
                    if (tag.equalsIgnoreCase(hint)) {
                        present = true;
                        break;
                    }
                }
                if (!present) {
                    current.add(hint);
                    tagsField.setText(String.join(", ", current));
                }
            });
            tagHintPanel.add(chip);
        }
        // With no hints the row is hidden rather than left as an empty gap.
        tagHintPanel.setVisible(shown > 0);
    }
}
