/*
 * Builds one set of Swing models from the settings object and clamps spinner values into range. It
 * attaches listeners so that each user change writes the matching settings field first and then
 * runs the change callback. Initial values are set before the listeners are attached, so
 * construction writes nothing back and fires no callback. Views never hold the state: every
 * spinner made here wraps a shared model, and check boxes bind to the toggle models through
 * linkToggle, so all controls on one setting stay in step.
 */
package com.calnera.bookmap.pipper.plan2;

import com.calnera.bookmap.pipper.Pipper;

import java.awt.event.ItemListener;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JSpinner;
import javax.swing.JToggleButton;
import javax.swing.SpinnerModel;
import javax.swing.SpinnerNumberModel;

/**
 * The shared models of the Plan Setup controls, each bound to its settings field: a change is
 * written to the settings and then reported through the change callback.
 */
public class SettingsBinder {

    /** The tick and contract spinners of the size section. */
    public enum SettingKind { STOP_TICKS, TARGET_TICKS, CONTRACTS, RN_CONTRACTS }

    /** Largest tick or contract count a spinner takes. */
    private static final int MAX_COUNT = 100_000;

    private final Runnable onChange;
    /**
     * Kept private so views reach them only through the spinner factories, which all wrap these
     * same instances.
     */
    private final SpinnerNumberModel stopModel, targetModel, contractsModel, rnContractsModel, plannedExitModel;

    /** The risk budget in dollars. */
    public final SpinnerModel maxContractsModel;
    public final ComboBoxModel<String> autoLockDelayModel;
    public final JToggleButton.ToggleButtonModel riskNeutralSizingModel, emergencyStopModel;
    /** The scale-out ladder toggle. */
    public final JToggleButton.ToggleButtonModel autoLockModel;
    public final JToggleButton.ToggleButtonModel runnerModel, rnMarkerModel, trailingModel;
    /** The risk-neutral hint toggle. */
    public final JToggleButton.ToggleButtonModel ladderModel;

    public SettingsBinder(Pipper.PipperSettings settings, Runnable onChange) {
        this.onChange = onChange;
        // A settings value outside 1 to 100000 is clamped for display only, so 0 shows as 1, and
        // the field keeps its old value until the spinner changes.
        stopModel = count(settings.planStopTicks, v -> settings.planStopTicks = v);
        targetModel = count(settings.planTargetTicks, v -> settings.planTargetTicks = v);
        contractsModel = count(settings.planContracts, v -> settings.planContracts = v);
        rnContractsModel = count(settings.planRnContracts, v -> settings.planRnContracts = v);
        plannedExitModel = count(settings.plannedExitTicks, v -> settings.plannedExitTicks = v);
        // The budget spinner runs from 1 to 10,000,000 in steps of 25, and the stored value is
        // clamped into that range in the same way as the counts.
        SpinnerNumberModel budget = new SpinnerNumberModel(
                Math.max(1, Math.min(10_000_000, settings.planRiskBudget)), 1, 10_000_000, 25);
        budget.addChangeListener(e -> store(() -> settings.planRiskBudget = budget.getNumber().intValue()));
        maxContractsModel = budget;
        DefaultComboBoxModel<String> delays = new DefaultComboBoxModel<>();
        for (int d : AutoLock.DELAYS) delays.addElement(AutoLock.describeDelay(d));
        // The stored text is parsed and described again so the selected text takes the same form
        // as the list entries.
        delays.setSelectedItem(AutoLock.describeDelay(AutoLock.parseDelay(settings.autoLockDelay)));
        delays.addListDataListener(new javax.swing.event.ListDataListener() {
            @Override public void intervalAdded(javax.swing.event.ListDataEvent e) { }
            @Override public void intervalRemoved(javax.swing.event.ListDataEvent e) { }
            @Override public void contentsChanged(javax.swing.event.ListDataEvent e) {
                // The list holds the DELAYS entries in order, so the selected item's index picks
                // the delay to store; an item not in the list gives -1 and nothing is written.
                int i = delays.getIndexOf(delays.getSelectedItem());
                if (i >= 0) store(() -> settings.autoLockDelay = String.valueOf(AutoLock.DELAYS[i]));
            }
        });
        autoLockDelayModel = delays;
        riskNeutralSizingModel = toggle(settings.riskNeutralSizing, v -> settings.riskNeutralSizing = v);
        emergencyStopModel = toggle(settings.emergencyStop, v -> settings.emergencyStop = v);
        autoLockModel = toggle(settings.scaleOutLadder, v -> settings.scaleOutLadder = v);
        runnerModel = toggle(settings.lastContractRunner, v -> settings.lastContractRunner = v);
        rnMarkerModel = toggle(settings.alignRnTargets, v -> settings.alignRnTargets = v);
        trailingModel = toggle(settings.alwaysShowRnHint, v -> settings.alwaysShowRnHint = v);
        ladderModel = toggle(settings.rnHint, v -> settings.rnHint = v);
    }

    /** A spinner on the shared model of the given kind. */
    public JSpinner createSpinner(SettingKind kind) {
        // Any kind not named, which in this enum is RN_CONTRACTS, falls to the risk-neutral
        // contracts model.
        switch (kind) {
            case STOP_TICKS: return new JSpinner(stopModel);
            case TARGET_TICKS: return new JSpinner(targetModel);
            case CONTRACTS: return new JSpinner(contractsModel);
            default: return new JSpinner(rnContractsModel);
        }
    }

    /** A spinner on the shared planned-exit ticks model. */
    public JSpinner createPlannedExitSpinner() {
        return new JSpinner(plannedExitModel);
    }

    /**
     * Keeps the check box and the model in step both ways, starting from the model. Returns the
     * action that unlinks them.
     */
    public static Runnable linkToggle(JToggleButton.ToggleButtonModel model, JCheckBox box) {
        ItemListener toBox = e -> box.setSelected(model.isSelected());
        ItemListener toModel = e -> model.setSelected(box.isSelected());
        // The box is synced before either listener exists, so this first copy triggers no write.
        // Afterwards a change on one side sets the other to the same value, and the echo back
        // finds the value unchanged and fires no event, so the two never loop.
        box.setSelected(model.isSelected());
        model.addItemListener(toBox);
        box.addItemListener(toModel);
        // Removing both listeners leaves the shared model with no reference to the box.
        return () -> {
            model.removeItemListener(toBox);
            box.removeItemListener(toModel);
        };
    }

    private SpinnerNumberModel count(int value, IntConsumer field) {
        SpinnerNumberModel model = new SpinnerNumberModel(Math.max(1, Math.min(MAX_COUNT, value)), 1, MAX_COUNT, 1);
        model.addChangeListener(e -> store(() -> field.accept(model.getNumber().intValue())));
        return model;
    }

    private JToggleButton.ToggleButtonModel toggle(boolean value, Consumer<Boolean> field) {
        JToggleButton.ToggleButtonModel model = new JToggleButton.ToggleButtonModel();
        model.setSelected(value);
        model.addItemListener(e -> store(() -> field.accept(model.isSelected())));
        return model;
    }

    /**
     * The field is written before the callback runs, so the callback already sees the new value; a
     * null callback only skips the notification.
     */
    private void store(Runnable write) {
        write.run();
        if (onChange != null) onChange.run();
    }
}
