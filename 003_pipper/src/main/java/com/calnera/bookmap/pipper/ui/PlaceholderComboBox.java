/*
 * Reports an em dash as the prototype display value when no prototype has been set and the model
 * is empty, so an empty combo box is sized from the dash instead of from no items.
 */
package com.calnera.bookmap.pipper.ui;

import java.util.Vector;

import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;

public class PlaceholderComboBox<E> extends JComboBox<E> {

    public static final String PLACEHOLDER = "—";

    public PlaceholderComboBox() {
        super();
    }

    public PlaceholderComboBox(E[] items) {
        super(items);
    }

    public PlaceholderComboBox(Vector<E> items) {
        super(items);
    }

    public PlaceholderComboBox(ComboBoxModel<E> model) {
        super(model);
    }

    @SuppressWarnings("unchecked")
    @Override
    public E getPrototypeDisplayValue() {
        E value = super.getPrototypeDisplayValue();
        ComboBoxModel<E> model = getModel();
        // A null model or one with items returns the stored prototype unchanged.
        return value == null && model != null && model.getSize() <= 0 ? (E) PLACEHOLDER : value;
    }
}
