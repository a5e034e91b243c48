package com.calnera.bookmap.pipper.handtrade;

import com.calnera.bookmap.pipper.ui.PlaceholderComboBox;
import com.calnera.bookmap.pipper.ui.WindowLocator;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * The "add a trade by hand" window.
 *
 * Everything it needs from the running app is handed in through
 * {@link HandTradeHost}. A trade is passed to the host for saving only
 * after it passes its checks; after a successful save the window
 * closes itself.
 */
public final class HandTradeDialog {

    /** The window's title. */
    public static final String ADD_HAND_TRADE_LABEL = "Add a trade by hand";

    /** Menu label for adding a trade by hand. */
    public static final String ADD_HAND_TRADE_MENU_LABEL = "Add trade by hand…";

    /**
     * Everything this window needs from the running app.
     */
    public interface HandTradeHost {
        /** The entries of the instrument dropdown. */
        List<String> getSymbols();

        /** The instrument to preselect; may be null. */
        String getDefaultSymbol();

        /**
         * The setup list without the "— none —" entry; the dialog adds
         * that entry itself.
         */
        List<String> getSetups();

        /** True = live account, false = simulation; preselects the account. */
        boolean isLive();

        /**
         * The reference time: it seeds the date fields and is passed to the
         * trade's checks.
         */
        long getEntryTimeMillis();

        /**
         * Save the trade. Returns null on success, or the reason the save
         * could not be done.
         */
        String saveTrade(TradeEntry trade);

        /** Called with each new window before its fields are built. */
        void attachDialog(JDialog dialog);

        /** Adjust a hint text before it is shown; unchanged by default. */
        default String normalizeHint(String hint) {
            return hint;
        }

        /** Called with each text field the window creates. */
        default void registerField(JTextComponent field) {
        }

        /** Record an unexpected failure caught here, so it is not lost silently. */
        default void logError(String message) {
        }

        /**
         * The number for the given instrument text that price formatting and
         * the trade's checks use; 0.0 by default.
         */
        default double parseNumber(String instrument) {
            return 0.0;
        }
    }

    private final HandTradeHost host;
    private JDialog dialog;

    public HandTradeDialog(HandTradeHost host) {
        this.host = host;
    }

    /** The open window, or null. */
    public java.awt.Window getWindow() { return dialog; }

    /**
     * Open the entry window, or bring the one that is already open to the
     * front.
     *
     * @param owner           the component this window is placed relative to
     * @param noteFollowUpSink receives the confirmation text, but only after
     *                         a successful save; may be null
     */
    public void open(Component owner, java.util.function.Consumer<String> noteFollowUpSink) {
        // A disposed window is no longer displayable, so it is never reused even before its close
        // listener has cleared the field.
        if (dialog != null && dialog.isDisplayable()) {
            // Already open: bring it to the front.
            dialog.setVisible(true);
            dialog.toFront();
            return;
        }
        JDialog d = new JDialog(WindowLocator.findTopLevel(owner), ADD_HAND_TRADE_LABEL,
                Dialog.ModalityType.MODELESS);
        d.setName("pipper.handTrade.window");
        // Closing disposes the window.
        d.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        // The host sees the window before any field exists, because createField hands every field
        // to host.registerField as it is built.
        host.attachDialog(d);

        JComboBox<String> symbolField = new PlaceholderComboBox<>(host.getSymbols().toArray(new String[0]));
        symbolField.setEditable(true); // type a name not in the dropdown
        // A null default leaves the dropdown's own first entry selected.
        if (host.getDefaultSymbol() != null)  symbolField.setSelectedItem(host.getDefaultSymbol());

        JComboBox<String> sideCombo = new PlaceholderComboBox<>(new String[]{"Long", "Short"});
        JComboBox<String> accountCombo = new PlaceholderComboBox<>(new String[]{"Live", "Sim"});
        accountCombo.setSelectedItem(host.isLive() ? "Live" : "Sim");

        // Date and time are separate fields; both dates start on the host's
        // reference time.
        long seedEpochMillis = host.getEntryTimeMillis();
        // Both dates start on the same reference day. The times start empty, and the contracts
        // field starts at 1.
        JTextField entryDate = createField(TradeEntry.formatDate(seedEpochMillis), 10, "Entry date");
        JTextField entryTime = createField("", 5, "Entry time");
        JTextField entryPrice = createField("", 9, "Entry price");
        JTextField exitDate  = createField(TradeEntry.formatDate(seedEpochMillis), 10, "Exit date");
        JTextField exitTime  = createField("", 5, "Exit time");
        JTextField exitPrice = createField("", 9, "Exit price");
        JTextField qtyField = createField("1", 5, "Contracts");
        JTextField stopField = createField("", 9, "Stop");
        JTextField targetField = createField("", 9, "Target");
        JTextField noteField = createField("", 28, "Note");

        // The expected formats are shown as hover tips.
        String tFmt = host.normalizeHint("hh:mm, 24 hour, New York time (ET).");
        String dFmt = host.normalizeHint("yyyy-mm-dd");
        entryTime.setToolTipText(tFmt);  exitTime.setToolTipText(tFmt);
        entryDate.setToolTipText(dFmt);  exitDate.setToolTipText(dFmt);

        // When a time field loses focus, normalise what was typed.
        JTextField[] times = {entryTime, exitTime};
        for (final JTextField tf : times) {
            addFocusLostAction(tf, () -> {
                String norm = TradeEntry.normalizeTime(tf.getText());
                // A time the normaliser cannot read comes back null and stays as typed, so the
                // checks on Save still see it.
                if (norm != null) tf.setText(norm);
            });
        }

        // When a price field loses focus, reformat it for the current
        // instrument, read at that moment.
        JTextField[] prices = {entryPrice, exitPrice, stopField, targetField};
        // This reads the editor's text rather than the selected item, so an instrument typed in
        // but not listed still picks its own number. An empty editor gives 0.0.
        java.util.function.DoubleSupplier tickOfSymbol = () -> {
            Object it = symbolField.getEditor().getItem();
            return it == null ? 0.0 : host.parseNumber(String.valueOf(it).trim());
        };
        Runnable retickAll = () -> { for (JTextField pf : prices) { double v =
            TradeEntry.parseNumber(pf.getText());
            // Only a positive parse is reformatted. Any other text is left exactly as typed.
            if (v > 0) pf.setText(TradeEntry.formatPrice(v, tickOfSymbol.getAsDouble())); } };
        for (final JTextField pf : prices) addFocusLostAction(pf, () -> {
            double v = TradeEntry.parseNumber(pf.getText());
            if (v > 0) pf.setText(TradeEntry.formatPrice(v, tickOfSymbol.getAsDouble()));
        });
        // Switching the instrument reformats whatever prices are filled in.
        symbolField.addActionListener(e -> runSafely(null, d, retickAll));

        java.util.List<String> setupOptions = new java.util.ArrayList<>();
        // This entry must stay at index 0. Save treats index 0, and -1 when nothing is selected,
        // as no setup.
        setupOptions.add("— none —");
        setupOptions.addAll(host.getSetups());
        JComboBox<String> setupCombo = new PlaceholderComboBox<>(setupOptions.toArray(new String[0]));
        // Names read aloud by screen readers.
        symbolField.getAccessibleContext().setAccessibleName("Instrument");
        sideCombo.getAccessibleContext().setAccessibleName("Side");
        accountCombo.getAccessibleContext().setAccessibleName("Account");
        setupCombo.getAccessibleContext().setAccessibleName("Setup");

        // GridBagLayout keeps the labels and fields aligned.
        JPanel form = new JPanel(new GridBagLayout());

        // Each call takes the next grid row, so the call order is the top-to-bottom order on
        // screen.
        int fr = 0;
        addRow(form, fr++, "Instrument:", symbolField);
        addRow(form, fr++, "Side:", sideCombo,
                new JLabel("Account:"), accountCombo);
        addRow(form, fr++, "Entry (ET):", entryDate, entryTime, new JLabel("Price:"), entryPrice);
        addRow(form, fr++, "Exit (ET):", exitDate, exitTime, new JLabel("Price:"), exitPrice);
        addRow(form, fr++, "Contracts:", qtyField);

        addRow(form, fr++, "Setup:", setupCombo);
        addRow(form, fr++, "Note:", noteField);
        // Optional plan numbers.
        addRow(form, fr++, "Plan (optional):",
                new JLabel("Stop:"), stopField,
                new JLabel("Target:"), targetField);

        JLabel facts = new JLabel("Saved marked \"Entered by hand\". Fees come from your fee settings.");
        facts.setName("pipper.handTrade.facts");

        JPanel problems = new JPanel(new GridLayout(0, 1, 0, 2));
        problems.setName("pipper.handTrade.problems");

        JButton saveBtn = new JButton("Save");
        JButton cancelBtn = new JButton("Cancel");
        saveBtn.addActionListener(e -> runSafely(problems, d, () -> {
            // Every value is read from the fields at the moment Save is pressed. Nothing is cached
            // from when the window opened.
            TradeEntry trade = new TradeEntry(
                    String.valueOf(symbolField.getEditor().getItem() == null ? "" : symbolField.getEditor().getItem()),
                    "Long".equals(sideCombo.getSelectedItem()),
                    "Live".equals(accountCombo.getSelectedItem()),
                    TradeEntry.toEpochMillis(entryDate.getText(), entryTime.getText()),
                    TradeEntry.parseNumber(entryPrice.getText()),
                    TradeEntry.toEpochMillis(exitDate.getText(), exitTime.getText()),
                    TradeEntry.parseNumber(exitPrice.getText()),
                    TradeEntry.parseCount(qtyField.getText()),
                    parsePrice(stopField.getText()), parsePrice(targetField.getText()),
                    setupCombo.getSelectedIndex() <= 0 ? null :
                            String.valueOf(setupCombo.getSelectedItem()),
                    noteField.getText());
            // The checks use the host's reference time as it is at save time, which may differ
            // from the time that seeded the dates. The number used is the one for the instrument
            // actually typed.
            List<String> errs = trade.validate(
                    host.getEntryTimeMillis(), host.parseNumber(trade.symbol));
            if (!errs.isEmpty()) {
                showProblems(problems, d, errs);
                return;
            }
            // Only a trade that passed its checks reaches the host.
            String saveError = host.saveTrade(trade);
            if (saveError != null) {
                // Keep the window open with the form intact and say why
                // nothing was saved.
                showProblems(problems, d, java.util.Collections.singletonList(
                        "Not saved: " + saveError));
                return;
            }

            // Hand off the confirmation only after saving.
            if (noteFollowUpSink != null) {
                noteFollowUpSink.accept("Trade saved · Entered by hand");
            }
            // Disposing fires windowClosed, and the listener there clears the field.
            d.dispose();
        }));
        cancelBtn.addActionListener(e -> runSafely(problems, d, d::dispose));

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
        buttons.add(saveBtn);
        buttons.add(cancelBtn);

        // Facts on top, problems under them, buttons at the bottom.
        JPanel footer = new JPanel(new BorderLayout(4, 6));
        footer.add(facts, BorderLayout.NORTH);
        footer.add(problems, BorderLayout.CENTER);
        footer.add(buttons, BorderLayout.SOUTH);

        JPanel root = new JPanel(new BorderLayout(8, 8));
        root.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        root.add(form, BorderLayout.CENTER);
        root.add(footer, BorderLayout.SOUTH);
        d.setContentPane(root);
        // Pressing Enter in any field triggers Save.
        d.getRootPane().setDefaultButton(saveBtn);

        // Forget the window once it is closed, so the next open builds a new one.
        d.addWindowListener(new WindowAdapter() {
            @Override public void windowClosed(WindowEvent e) {
                // The field is cleared only if it still points to this window. Otherwise an older
                // window closing late, for example after close() and a new open(), would make the
                // newer one unreachable.
                if (dialog == d) dialog = null;
            }
        });

        dialog = d;
        d.pack();
        d.setLocationRelativeTo(owner); // owner may be null (centered on screen)
        d.setVisible(true);
    }

    public void close() {
        // The field is cleared before disposing, so an open() that runs during the dispose builds
        // a fresh window. Failures while disposing are swallowed.
        Runnable closeAction = () -> {
            JDialog dialogToClose = dialog;
            dialog = null;
            if (dialogToClose != null) {
                try {
                    dialogToClose.dispose();
                } catch (Throwable ignored) {
                }
            }
        };
        if (SwingUtilities.isEventDispatchThread()) {
            closeAction.run();
        } else {
            // Off the event thread, the window can still be showing when close() returns.
            SwingUtilities.invokeLater(closeAction);
        }
    }

    private JTextField createField(String initialText, int columns, String accessibleName) {
        JTextField field = new JTextField(initialText, columns);
        field.getAccessibleContext().setAccessibleName(accessibleName);
        host.registerField(field);
        return field;
    }

    private void addFocusLostAction(JTextField field, Runnable action) {
        field.addFocusListener(new FocusAdapter() {
            @Override public void focusLost(FocusEvent e) {
                try {
                    action.run();
                } catch (Throwable t) {
                    // The failure is logged, not rethrown, so the focus change still completes.
                    host.logError("[HAND TRADE] " + t);
                }
            }
        });
    }

    /**
     * Read an optional plan price: NaN when blank, -1 when it is not a
     * positive number.
     */
    private static double parsePrice(String raw) {
        // A blank field stays NaN and a bad or non-positive entry becomes -1, so "not given" and
        // "given but unusable" reach the trade as different values.
        if (raw == null || raw.trim().isEmpty()) return Double.NaN;
        return TradeEntry.parseNumber(raw) > 0 ? TradeEntry.parseNumber(raw) : -1;
    }

    /**
     * Add a labelled row at the given grid row, label left and fields right.
     * FlowLayout row panel; anchored west.
     */
    private static void addRow(JPanel form, int row, String labelText, Component... fields) {
        GridBagConstraints lc = new GridBagConstraints();
        lc.gridx = 0; lc.gridy = row; lc.anchor = GridBagConstraints.WEST;
        lc.insets = new Insets(3, 0, 3, 8);
        form.add(new JLabel(labelText), lc);

        JPanel entry = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        // Not opaque, so the form's background shows through behind the row.
        entry.setOpaque(false);
        for (Component c : fields) entry.add(c);

        GridBagConstraints ec = new GridBagConstraints();
        // Only the field column takes extra width; the labels keep their natural width.
        ec.gridx = 1; ec.gridy = row; ec.weightx = 1;
        ec.anchor = GridBagConstraints.WEST;
        ec.insets = new Insets(3, 0, 3, 8);
        ec.fill = GridBagConstraints.HORIZONTAL;
        form.add(entry, ec);
    }

    /**
     * Put the problems under the form and refit the window to them.
     */
    private static void showProblems(JPanel problems, JDialog d, List<String> errs) {
        // Each call replaces the earlier list. Packing grows or shrinks the window to fit the new
        // one.
        problems.removeAll();
        for (String err : errs) {
            JLabel line = new JLabel(err);
            line.setName("pipper.handTrade.problem");
            problems.add(line);
        }
        d.pack();
    }

    /**
     * Run one dialog action so an exception cannot turn a button into a
     * silently dead one. Whatever escapes is logged and, when a problem
     * panel is given, shown there as a plain problem line.
     */
    private void runSafely(JPanel problems, JDialog d, Runnable action) {
        try {
            action.run();
        } catch (Throwable t) {
            try {
                host.logError("[HAND TRADE] " + t);
            } catch (Throwable ignored) {
                // The log itself failed; nothing else can be done from here.
            }
            if (problems != null) {
                try {
                    showProblems(problems, d, java.util.Collections.singletonList(
                            "Not saved: something went wrong; the log has the details"));
                } catch (Throwable ignored) {
                }
            }
        }
    }
}
