package com.calnera.bookmap.pipper;

import com.calnera.bookmap.pipper.window.WindowSizer;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The add-on class the host creates: it loads the settings, starts the licence check and sets
 * the project's parts going.
 */
public class Pipper {

    /** The add-on's settings; every public field is one stored setting. */
    public static class PipperSettings {
        public int infoWinX = -1, infoWinY = -1, infoWinW = 0, infoWinH = 0;
        public int readoutWinX = -1, readoutWinY = -1;
        public int resultsWinX = -1, resultsWinY = -1;
        public int controlsWinX = -1, controlsWinY = -1;
        public int planStopTicks = 1, planTargetTicks = 1, planContracts = 1, planRnContracts = 1;
        public int planRiskBudget = 25, plannedExitTicks = 1;
        public boolean riskNeutralSizing, emergencyStop, scaleOutLadder, lastContractRunner;
        public boolean alignRnTargets, rnHint, alwaysShowRnHint;
        public String autoLockDelay = "0";
        public Map<String, String> instrumentClassById = new LinkedHashMap<>();
        public Map<String, String> instrumentDisplayById = new LinkedHashMap<>();
        public Map<String, Double> instrumentPointValueById = new LinkedHashMap<>();
        public Map<String, String> instrumentFamilyById = new LinkedHashMap<>();
        public boolean tradeMarkupOverlay;
        public int screenshotWinX = -1, screenshotWinY = -1, screenshotWinW = 0, screenshotWinH = 0;
        public String markupThemeRemoved = "", markupThemeApplied = "", markupThemeUndo = "";
        public String markupDetailLevel = "full", markupScope = "trade", markupCollapseMode = "live";
        public String markupConnectorStyle = "arc", markupLevelWeight = "", markupConnectorWeight = "";
        public int markupCalloutLabelCap = 10;
        public boolean captureShots, calShotMark, capturePerEvent;
        public boolean captureReal = true, captureSim = true, captureReplay = true;
        public int captureDelaySec = 0;
        public String captureFolder = "", captureArea = "window", captureLayout = "day";
        // [settings fields end]

        public PipperSettings() {
        }
    }

    PipperSettings settings = new PipperSettings();
    boolean readoutDragging, readoutRefreshPending, resultsDragging, resultsRefreshPending;
    WindowSizer infoResizeGuard;

    void saveSettings() {
    }

    void handleWindowClosing() {
    }

    void refreshReadout() {
    }

    void refreshResults() {
    }
}
