package com.calnera.bookmap.pipper.plan2;

import com.calnera.bookmap.pipper.Pipper;

/**
 * The Plan Setup window's settings models. Not the HUD's plan status ({@code plan.Periods}).
 */
public class PlanState extends SettingsBinder {

    public PlanState(Pipper.PipperSettings settings, Runnable onChange) {
        super(settings, onChange);
    }

    /** Whether risk-neutral sizing decides the contracts. */
    public boolean isRiskNeutralEnabled() {
        return riskNeutralSizingModel.isSelected();
    }
}
