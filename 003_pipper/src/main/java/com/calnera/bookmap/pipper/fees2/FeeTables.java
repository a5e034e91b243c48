/*
 * Builds the Swing fee table in Settings from a ProfileStore and opens the dialogs that add, edit
 * or remove fees. createFeeTable wires up the table panel, a hidden status label and an Add
 * button; renderRows rebuilds the cells from buildRows whenever showStatus reports a successful
 * save. Every save goes through saveFee, which checks the amount, builds a versioned profile with
 * makeFee and passes it to the store, whose callback either shows the error text or refreshes the
 * rows. FeeTableLayout arranges the cells in a four-column grid that stacks when space is narrow.
 * focusProduct finds a row's Edit button through a client property.
 */
package com.calnera.bookmap.pipper.fees2;

import com.calnera.bookmap.pipper.fees.FeeBasis;
import com.calnera.bookmap.pipper.fees.FeeProfile;
import com.calnera.bookmap.pipper.ui.FontSafe;
import com.calnera.bookmap.pipper.ui.LocaleNumbers;
import com.calnera.bookmap.pipper.ui.PlaceholderComboBox;
import com.calnera.bookmap.pipper.ui.SettingsPanel;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Builds the per-product fee table shown in Settings, together with its add
 * and edit dialogs.
 */
public final class FeeTables {

    /**
     * Component name given to the table panel so it can be found by name.
     */
    public static final String PANEL_NAME = "pipper.settings.feeTable";
    /**
     * Used as the table's tooltip after it passes through the store's describeSymbol.
     */
    public static final String FEE_NOTE = "One fee per product covers every expiry, for example ES "
            + "covers ESZ6 and ESH7. Trades that close after you save use it; trades already closed "
            + "keep the fee they recorded.";
    public static final String EMPTY_NOTE = "No fees set yet. Pick Add product to set one before you trade.";

    private FeeTables() {
    }

    /** Row model behind one line of the fee table. */
    public static final class FeeRow {
        /**
         * Display text; contract-scoped rows carry the " (this contract only)" suffix, which
         * scopeName strips again.
         */
        public final String label;
        /**
         * Instrument id of the stored fee, or null for the three category-default rows.
         */
        public final String key;
        public final ContractSpec.AssetClass assetClass;
        /**
         * Null only on a default row whose category has no stored profile; buildRows gives every
         * other row a profile.
         */
        public final FeeProfile fee;
        /**
         * True only for the three category rows that buildRows always appends at the end.
         */
        public final boolean isDefault;

        FeeRow(String label, String key, ContractSpec.AssetClass assetClass,
               FeeProfile fee, boolean isDefault) {
            this.label = label;
            this.key = key;
            this.assetClass = assetClass;
            this.fee = fee;
            this.isDefault = isDefault;
        }

        public String modeLabel() {
            return fee == null ? "Not set" : fee.getBasis().getDescription();
        }

        public String amountText() {
            if (fee == null) {
                return "";
            }
            // Basis NONE shows $0.00 whatever rate is stored; any other basis shows the rate with
            // US formatting and two decimals, so 1.234 becomes "$1.23".
            return fee.getBasis() == FeeBasis.NONE ? "$0.00" : String.format(Locale.US, "$%.2f", fee.getRate());
        }

        /** The product (or category) whose fee an Edit action changes. */
        public String scopeName() {
            if (!isDefault) {
                // For example "ESZ6 (this contract only)" becomes "ESZ6", while a user row's label
                // is already the bare symbol.
                return label.replace(" (this contract only)", "");
            }
            // Any category other than STOCK or CRYPTO maps to "futures", which matches the futures
            // default row.
            return assetClass == ContractSpec.AssetClass.STOCK
                    ? "stocks" : assetClass == ContractSpec.AssetClass.CRYPTO ? "crypto" : "futures";
        }
    }

    /**
     * User-saved product fees first, then contract-scoped fees, then the
     * three category defaults. Null profiles are skipped.
     */
    public static List<FeeRow> buildRows(List<FeeProfile> fees) {
        List<FeeRow> user = new ArrayList<>();
        List<FeeRow> derived = new ArrayList<>();
        FeeProfile futureDefault = null;
        FeeProfile stockDefault = null;
        FeeProfile cryptoDefault = null;
        // A null list is treated as empty, which leaves only the three unset default rows.
        for (FeeProfile fee : fees == null ? Collections.<FeeProfile>emptyList() : fees) {
            if (fee == null) {
                continue;
            }
            String key = fee.getInstrumentId();
            // A profile without an instrument id is a category default. A later default of the
            // same category replaces an earlier one, and a default for AUTO, UNKNOWN or OTHER is
            // dropped.
            if (key == null) {
                if (fee.getAssetClass() == ContractSpec.AssetClass.FUTURE) {
                    futureDefault = fee;
                } else if (fee.getAssetClass() == ContractSpec.AssetClass.STOCK) {
                    stockDefault = fee;
                } else if (fee.getAssetClass() == ContractSpec.AssetClass.CRYPTO) {
                    cryptoDefault = fee;
                }
                continue;
            }
            // The limit -1 keeps empty fields, and the second field is the symbol.
            // "feed|ESZ6|CME|" shows as "ESZ6", while a key without a separator, or with an empty
            // second field, shows whole.
            String[] parts = key.split("\\|", -1);
            String symbol = parts.length > 1 && !parts[1].isEmpty() ? parts[1] : key;
            // Only keys that start with "user|" count as user-saved; every other key, including
            // feed keys, is listed as contract-only.
            if (key.startsWith("user|")) {
                user.add(new FeeRow(symbol, key, fee.getAssetClass(), fee, false));
            } else {
                derived.add(new FeeRow(symbol
                        + " (this contract only)", key, fee.getAssetClass(), fee, false));
            }
        }
        // Each group is sorted on its own, ignoring case, so user rows always come before derived
        // rows. The three default rows always follow in futures, stocks, crypto order, even when
        // unset.
        user.sort((left, right) -> left.label.compareToIgnoreCase(right.label));
        derived.sort((left, right) -> left.label.compareToIgnoreCase(right.label));
        List<FeeRow> rows = new ArrayList<>(user);
        rows.addAll(derived);
        rows.add(new FeeRow("Default for all futures", null,
                ContractSpec.AssetClass.FUTURE, futureDefault, true));
        rows.add(new FeeRow("Default for all stocks", null,
                ContractSpec.AssetClass.STOCK, stockDefault, true));
        rows.add(new FeeRow("Default for all crypto", null,
                ContractSpec.AssetClass.CRYPTO, cryptoDefault, true));
        return rows;
    }

    /**
     * A saved fee for {@code key} (null = the category default), bumping the
     * existing version — or version 1 for a first save.
     */
    public static FeeProfile makeFee(String key, ContractSpec.AssetClass assetClass,
                                     FeeBasis basis, double rate, FeeProfile existing) {
        // For example an existing version 3 gives 4, and a first save gives 1.
        long version = existing == null ? 1 : existing.getVersion() + 1;
        // A default gets an id such as "fee-default-FUTURE", so assetClass must not be null when
        // key is null; a product fee's id uses the URL-safe Base64 form of its key.
        String id = key == null
                ? "fee-default-" + assetClass.name()
                : "fee-" + ProductKey.encodeKey(key);
        // Basis NONE stores a rate of 0 whatever amount was passed in.
        return new FeeProfile(id, version, key, assetClass, basis,
                basis == FeeBasis.NONE ? 0.0 : rate);
    }

    /**
     * The trading symbol behind a contract code — the root every futures
     * fee is keyed on, so ESM6 resolves to its ES row.
     */
    public static String baseSymbol(String symbol) {
        if (symbol == null) {
            return "";
        }
        // Trailing digits are counted back from the end. If 1 or 2 digits follow a letter from the
        // listed set, and at least one character comes before that letter, the letter and digits
        // are cut off. "esm6" becomes "ES", while "SPY" (no digits), "M6" (nothing before the
        // letter) and "ES123" (three digits) stay whole after upper-casing.
        String code = symbol.trim().toUpperCase(Locale.ROOT);
        int digits = code.length();
        while (digits > 0 && Character.isDigit(code.charAt(digits - 1))) {
            digits--;
        }
        if (digits > 1 && digits < code.length() && code.length() - digits <= 2
                && "FGHJKMNQUVXZ".indexOf(code.charAt(digits - 1)) >= 0) {
            return code.substring(0, digits - 1);
        }
        return code;
    }

    public static JPanel createFeeTable(SettingsPanel panel, InstrumentSettingsPanel.ProfileStore context) {
        JPanel table = new JPanel(new FeeTableLayout());
        table.setName(PANEL_NAME);
        table.setOpaque(false);
        // The tooltip carries the general fee note for the whole table.
        table.setToolTipText(context.describeSymbol(FEE_NOTE));
        panel.add(table);
        // The status label stays hidden until a failure message has to be shown.
        JLabel status = panel.addLabel("");
        status.setVisible(false);
        JButton add = new JButton("Add product…");
        panel.add(add);
        // A one-element array lets the lambda refer to itself, so renderRows gets the same
        // Runnable to pass on to the dialogs, and every later save can rebuild the table again.
        final Runnable[] refresh = new Runnable[1];
        refresh[0] = () -> renderRows(table, context, status, refresh[0]);
        add.addActionListener(event -> {
            // A suggestion placed by focusProduct is used only once: it is cleared before the
            // dialog opens, so the next plain click starts with an empty name.
            Object suggestion = add.getClientProperty(READY_PROPERTY);
            add.putClientProperty(READY_PROPERTY, null);
            addProduct(table, context, status, refresh[0],
                    suggestion instanceof String ? (String) suggestion : "");
        });
        // Stored on the table so that focusProduct can reach the button from the table alone.
        table.putClientProperty(ADD_PROPERTY, add);
        refresh[0].run();
        return table;
    }

    /**
     * Client property keys: the table's Add product button, the product
     * suggested to that button, and the product each Edit button changes.
     */
    static final String ADD_PROPERTY = "pipper.fees.add";
    static final String READY_PROPERTY = "pipper.fees.ready";
    static final String PRODUCT_PROPERTY = "pipper.fees.product";

    private static void renderRows(JPanel table, InstrumentSettingsPanel.ProfileStore context,
                                   JLabel status, Runnable refresh) {
        // The table is rebuilt from scratch. The three heading labels plus a blank cell above the
        // Edit column make a first row of four, which keeps every data row lined up with
        // FeeTableLayout's four columns.
        table.removeAll();
        for (String heading : new String[]{"Product", "How you are charged", "Amount"}) {
            JLabel label = new JLabel(heading);
            label.setFont(label.getFont().deriveFont(Font.BOLD));
            table.add(label);
        }
        table.add(new JLabel(""));
        List<FeeRow> rows = buildRows(context.getFeeProfiles());
        // The empty note appears only when no row has a profile; the three default rows are always
        // present, so the table always has at least three rows.
        boolean configured = false;
        for (FeeRow row : rows) {
            configured |= row.fee != null;
        }
        if (!configured) {
            SettingsPanel.WrappedLabel empty = new SettingsPanel.WrappedLabel(
                    EMPTY_NOTE, SettingsPanel.WrappedLabel.Style.MUTED);
            // The span marker gives the note a full-width line and keeps it out of the grid count,
            // so the cells after it stay in their columns.
            empty.putClientProperty(FeeTableLayout.SPAN_PROPERTY, Boolean.TRUE);
            table.add(empty);
        }
        for (FeeRow row : rows) {
            table.add(new JLabel(row.label));
            table.add(new JLabel(row.modeLabel()));
            table.add(new JLabel(row.amountText()));
            JButton edit = new JButton("Edit…");
            // Stores the row's scope so focusProduct can match it against a base symbol.
            edit.putClientProperty(PRODUCT_PROPERTY, row.scopeName());
            edit.getAccessibleContext().setAccessibleName("Edit the fee for " + row.label);
            // Each listener captures its own row, so the dialog edits the row as it was when the
            // table was last built.
            edit.addActionListener(event -> editFee(table, context, status, refresh, row));
            table.add(edit);
        }
        table.revalidate();
        table.repaint();
        // Let the enclosing component lay out again for the new rows.
        Container parent = table.getParent();
        if (parent instanceof JComponent) {
            ((JComponent) parent).revalidate();
        }
    }

    private static void editFee(JPanel table, InstrumentSettingsPanel.ProfileStore context,
                                JLabel status, Runnable refresh, FeeRow row) {
        JComboBox<FeeBasis> basis = new PlaceholderComboBox<>(FeeBasis.values());
        // An unset row starts at NONE, and the amount field starts empty for an unset row or a
        // NONE basis.
        basis.setSelectedItem(row.fee == null ? FeeBasis.NONE : row.fee.getBasis());
        JTextField amount = new JTextField(row.fee == null || row.fee.getBasis() == FeeBasis.NONE
                ? "" : Double.toString(row.fee.getRate()), 8);
        context.bindInputField(amount);
        SettingsPanel content = new SettingsPanel();
        content.addRow("How you are charged", basis);
        content.addRow("Amount ($)", amount);
        // Default rows have only two options, so Remove can never be chosen for a category
        // default.
        Object[] options = row.isDefault
                ? new Object[]{"Save", "Cancel"} : new Object[]{"Save", "Cancel", "Remove this fee"};
        String category = row.assetClass == ContractSpec.AssetClass.STOCK
                ? "stocks" : row.assetClass == ContractSpec.AssetClass.CRYPTO ? "crypto" : "futures";
        // Contract-scoped rows, keyed by anything but "user|", fall back first to their product's
        // fee; user rows fall back straight to the category default. The flag only changes the
        // wording of the Remove hint.
        boolean hasCategoryFallback = row.key != null && !row.key.startsWith("user|");
        String removeHint = context.describeSymbol(row.scopeName() + (hasCategoryFallback
                ? " then uses its product's fee, or Default for all " : " then uses Default for all ")
                + category + ".");
        // Dialogs use the store's owner when it has one, or the table otherwise.
        Component owner = context.getDialogOwner() == null ? table : context.getDialogOwner();
        int choice = FontSafe.showSelectOption(owner, content,
                "Fee for " + row.scopeName(), JOptionPane.PLAIN_MESSAGE,
                options, options[0], pane -> {
                    if (!row.isDefault) {
                        markRemoveButtons(pane, removeHint);
                    }
                });
        // A negative choice means the dialog closed without a button, and it is handled like
        // Cancel.
        Object action = choice < 0 ? null : options[choice];
        if ("Remove this fee".equals(action)) {
            // A false return means the removal did not start, so the error shows at once;
            // otherwise the callback reports the result later, and a blank message is replaced
            // with fixed text.
            if (!context.applyAssetDefaultWithCallback(row.key, (saved, message) -> showStatus(status, refresh, saved,
                    message == null || message.isBlank() ? "The fee was not removed." : message))) {
                showStatus(status, refresh, false, "The fee was not removed.");
            }
        } else if ("Save".equals(action)) {
            // Saves under the row's own key and category, so editing never moves a fee to another
            // category.
            saveFee(context, status, refresh, row.key, row.assetClass,
                    (FeeBasis) basis.getSelectedItem(), amount.getText(), row.fee);
        }
    }

    private static void addProduct(JPanel table, InstrumentSettingsPanel.ProfileStore context,
                                   JLabel status, Runnable refresh, String suggestion) {
        JTextField name = new JTextField(suggestion == null ? "" : suggestion, 8);
        context.bindInputField(name);
        JComboBox<String> type = new PlaceholderComboBox<>(new String[]{"Futures", "Stocks", "Crypto"});
        JComboBox<FeeBasis> basis = new PlaceholderComboBox<>(FeeBasis.values());
        JTextField amount = new JTextField(8);
        context.bindInputField(amount);
        SettingsPanel content = new SettingsPanel();
        content.addRow("Product (for example MES)", name);
        content.addRow("Type", type);
        content.addRow("How you are charged", basis);
        content.addRow("Amount ($)", amount);
        Object[] options = {"Save", "Cancel"};
        Component owner = context.getDialogOwner() == null ? table : context.getDialogOwner();
        // Any result other than Save, index 0, leaves the dialog without saving anything.
        if (FontSafe.showSelectOption(owner, content, "Add a product",
                JOptionPane.PLAIN_MESSAGE, options, options[0], null) != 0) {
            return;
        }
        // userKey trims and upper-cases the name and returns null for a blank one, which produces
        // the message below.
        ProductKey fee = ProductKey.userKey(name.getText());
        if (fee == null) {
            showStatus(status, refresh, false, "Type the product first, for example MES.");
            return;
        }
        // Index 1 means Stocks and 2 means Crypto; every other index, including no selection,
        // means futures.
        ContractSpec.AssetClass assetClass = type.getSelectedIndex() == 1
                ? ContractSpec.AssetClass.STOCK
                : type.getSelectedIndex() == 2 ? ContractSpec.AssetClass.CRYPTO : ContractSpec.AssetClass.FUTURE;
        // Finds a stored profile with the same key so its version is bumped rather than restarted
        // at 1. If several match, the last one wins, and the newly chosen type replaces its
        // category.
        FeeProfile existing = null;
        for (FeeProfile stored : context.getFeeProfiles()) {
            if (stored != null && fee.getKey().equals(stored.getInstrumentId())) {
                existing = stored;
            }
        }
        saveFee(context, status, refresh, fee.getKey(), assetClass,
                (FeeBasis) basis.getSelectedItem(), amount.getText(), existing);
    }

    private static void saveFee(InstrumentSettingsPanel.ProfileStore context, JLabel status, Runnable refresh,
                                String key, ContractSpec.AssetClass assetClass,
                                FeeBasis basis, String amountText, FeeProfile existing) {
        double amount;
        try {
            // Basis NONE skips parsing, so an empty amount is accepted. Parse errors and
            // non-finite or negative values all reach the catch, which leaves the store untouched.
            amount = basis == FeeBasis.NONE ? 0.0 : LocaleNumbers.parseNumber(amountText);
            if (!Double.isFinite(amount) || amount < 0.0) {
                throw new NumberFormatException();
            }
        } catch (RuntimeException error) {
            showStatus(status, refresh, false, "Enter a finite non-negative dollar rate.");
            return;
        }
        // A false return means the save did not start; otherwise the callback's result decides
        // whether the rows refresh.
        if (!context.saveFeeProfileWithCallback(makeFee(key, assetClass, basis, amount, existing),
                (saved, message) -> showStatus(status, refresh, saved,
                        message == null || message.isBlank() ? "Fee profile was not saved." : message))) {
            showStatus(status, refresh, false, "Fee profile was not saved; changes remain unsaved.");
        }
    }

    private static void showStatus(JLabel status, Runnable refresh, boolean saved, String message) {
        // A failure shows its message, and a success hides the label. Callbacks may run on any
        // thread, so the update runs directly on the event thread or is queued onto it.
        Runnable update = () -> {
            status.setText(saved ? "" : message);
            status.setVisible(!saved);
            if (saved) {
                // Rebuild the rows to show the saved change.
                refresh.run();
            }
        };
        if (SwingUtilities.isEventDispatchThread()) {
            update.run();
        } else {
            SwingUtilities.invokeLater(update);
        }
    }

    private static void markRemoveButtons(JOptionPane pane, String hint) {
        // The option pane builds its own buttons, so the Remove button is found by its text.
        for (Component component : collectComponents(pane)) {
            if (component instanceof JButton
                    && "Remove this fee".equals(((JButton) component).getText())) {
                ((JButton) component).setToolTipText(hint);
            }
        }
    }

    /**
     * Depth-first walk that lists each parent before its children.
     */
    private static List<Component> collectComponents(Container root) {
        List<Component> result = new ArrayList<>();
        for (Component child : root.getComponents()) {
            result.add(child);
            if (child instanceof Container) {
                result.addAll(collectComponents((Container) child));
            }
        }
        return result;
    }

    /**
     * Focus the Edit button for {@code product}'s base symbol, or, if there is
     * none, prime the Add product button with that symbol as a suggestion.
     */
    public static void focusProduct(JPanel table, String product) {
        // The product is reduced to its base symbol, so "esz6" looks for "ES". Only direct
        // children of the table are searched, and default rows carry a lower-case scope such as
        // "futures", so they never match an upper-cased symbol.
        String suggestion = baseSymbol(product);
        for (Component child : table.getComponents()) {
            if (child instanceof JButton
                    && suggestion.equals(((JButton) child).getClientProperty(PRODUCT_PROPERTY))) {
                child.requestFocusInWindow();
                ((JComponent) child).scrollRectToVisible(new Rectangle(0, 0, child.getWidth(), child.getHeight()));
                return;
            }
        }
        Object add = table.getClientProperty(ADD_PROPERTY);
        // A blank symbol leaves the Add button untouched.
        if (!suggestion.isEmpty() && add instanceof JButton) {
            JButton button = (JButton) add;
            button.putClientProperty(READY_PROPERTY, suggestion);
            button.requestFocusInWindow();
            button.scrollRectToVisible(new Rectangle(0, 0, button.getWidth(), button.getHeight()));
        }
    }

    /**
     * The table's layout: every data cell shares one four-column grid, each
     * column as wide as its widest cell. When the container is narrower than
     * the grid's natural width, the heading row is hidden and each row stacks:
     * the product on its own line, its remaining cells flowing beneath it.
     * Cells marked with {@link #SPAN_PROPERTY} take a full line of their own.
     */
    static final class FeeTableLayout implements LayoutManager {
        /** Client property marking a cell that spans the table on its own line. */
        static final String SPAN_PROPERTY = "pipper.fees.span";
        /**
         * Product, how charged, amount and the Edit button.
         */
        static final int COLUMNS = 4;
        static final int COLUMN_GAP = 12;
        static final int ROW_GAP = 4;

        @Override
        public void addLayoutComponent(String name, Component component) {
        }

        @Override
        public void removeLayoutComponent(Component component) {
        }

        @Override
        public Dimension minimumLayoutSize(Container container) {
            // A 1×1 minimum lets the container shrink below the grid's width, which triggers the
            // stacked layout.
            return new Dimension(1, 1);
        }

        @Override
        public Dimension preferredLayoutSize(Container container) {
            // Before the container has a width, its natural grid width is assumed, so the first
            // preferred size uses the wide layout.
            int available = container.getWidth() > 0 ? container.getWidth() : totalWidth(container);
            return new Dimension(Math.min(available, totalWidth(container)),
                    layoutRows(container, available, false));
        }

        @Override
        public void layoutContainer(Container container) {
            layoutRows(container, container.getWidth(), true);
        }

        private static int[] columnWidths(Container container) {
            int[] widths = new int[COLUMNS];
            int column = 0;
            for (Component child : container.getComponents()) {
                // Span cells are skipped, so the column index counts grid cells only, headings
                // included.
                if (Boolean.TRUE.equals(((JComponent) child).getClientProperty(SPAN_PROPERTY))) {
                    continue;
                }
                widths[column % COLUMNS] = Math.max(widths[column % COLUMNS],
                        child.getPreferredSize().width);
                column++;
            }
            return widths;
        }

        private static int totalWidth(Container container) {
            int total = 0;
            for (int width : columnWidths(container)) {
                total += width;
            }
            // For example column widths 80, 120, 50 and 60 give 310 plus three 12-pixel gaps, 346
            // in all.
            return total + (COLUMNS - 1) * COLUMN_GAP;
        }

        /** Lays the rows out when {@code apply} is set; returns the total height. */
        private static int layoutRows(Container container, int available, boolean apply) {
            int[] widths = columnWidths(container);
            // The grid layout is used only when the whole natural width fits; otherwise every row
            // stacks.
            boolean wide = available >= totalWidth(container);
            int[] x = new int[COLUMNS];
            // With the example widths the column starts are 0, 92, 224 and 286.
            for (int column = 1; column < COLUMNS; column++) {
                x[column] = x[column - 1] + widths[column - 1] + COLUMN_GAP;
            }
            int y = 0;
            int grid = 0;
            int rowHeight = 0;
            int wrapX = 0;
            for (Component child : container.getComponents()) {
                Dimension size = child.getPreferredSize();
                if (Boolean.TRUE.equals(((JComponent) child).getClientProperty(SPAN_PROPERTY))) {
                    // A wrapped label is measured at the available width so the note gets enough
                    // lines.
                    int height = child instanceof SettingsPanel.WrappedLabel
                            ? ((SettingsPanel.WrappedLabel) child).preferredHeightForWidth(available)
                            : size.height;
                    if (apply) {
                        child.setBounds(0, y, available, height);
                    }
                    y += height + ROW_GAP;
                    continue;
                }
                int column = grid % COLUMNS;
                // The first four grid cells are the heading row.
                boolean firstLine = grid < COLUMNS;
                grid++;
                if (wide) {
                    if (apply) {
                        // The last column keeps its own preferred width so Edit buttons are not
                        // stretched; the other cells take their column's width.
                        child.setBounds(x[column], y, column == COLUMNS - 1 ? size.width : widths[column],
                                size.height);
                    }
                    rowHeight = Math.max(rowHeight, size.height);
                    if (column == COLUMNS - 1) {
                        y += rowHeight + ROW_GAP;
                        rowHeight = 0;
                    }
                } else if (firstLine) {
                    // Headings are hidden in the stacked layout.
                    if (apply) {
                        // Zero bounds hide the headings without removing them, so grid indices
                        // stay aligned.
                        child.setBounds(0, 0, 0, 0);
                    }
                } else if (column == 0) {
                    // The product name on its own line.
                    if (apply) {
                        child.setBounds(0, y, Math.min(available, size.width), size.height);
                    }
                    // ROW_GAP / 2 is integer division, a 2-pixel gap under the product name.
                    y += size.height + ROW_GAP / 2;
                    wrapX = 0;
                    rowHeight = 0;
                } else {
                    // Wraps when the next cell would overflow, but never for the first cell on a
                    // line, which is placed even if it is wider than the space.
                    if (wrapX > 0 && wrapX + size.width > available) {
                        y += rowHeight + ROW_GAP / 2;
                        wrapX = 0;
                        rowHeight = 0;
                    }
                    if (apply) {
                        child.setBounds(wrapX, y, Math.min(available, size.width), size.height);
                    }
                    wrapX += size.width + COLUMN_GAP;
                    rowHeight = Math.max(rowHeight, size.height);
                    if (column == COLUMNS - 1) {
                        // End of the row: leave an extra gap before the next one.
                        y += rowHeight + ROW_GAP + ROW_GAP;
                        wrapX = 0;
                        rowHeight = 0;
                    }
                }
            }
            // Removes the gap after the last line; an empty table gives 0.
            return Math.max(0, y - ROW_GAP);
        }
    }

}
