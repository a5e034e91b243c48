package com.calnera.bookmap.pipper.fees2;

import com.calnera.bookmap.pipper.fees.BackgroundTaskRunner;
import com.calnera.bookmap.pipper.fees.FeeProfile;
import com.calnera.bookmap.pipper.fees.FeeProfileProperties;
import com.calnera.bookmap.pipper.fees.FeeProfileRegistry;
import com.calnera.bookmap.pipper.fees.SettingsFile;

import java.util.List;
import java.util.Properties;

import javax.swing.text.JTextComponent;

/**
 * The store behind Settings › Instruments and Settings › Fees: instruments and fee profiles live
 * in the registries, and each change writes them all to the settings file off the event thread.
 */
public final class RegistryProfileStore implements InstrumentSettingsPanel.ProfileStore {

    /** Key prefixes this store owns in the settings file. */
    private static final List<String> OWNED_PREFIXES = List.of("executionCost.", "instrumentClass.",
            "instrumentPointValue.", "instrumentDisplay.", "instrumentFamily.");

    private final InstrumentRegistry instruments;
    private final FeeProfileRegistry fees;
    private final SettingsFile file;
    private final BackgroundTaskRunner runner = new BackgroundTaskRunner();

    public RegistryProfileStore(InstrumentRegistry instruments, FeeProfileRegistry fees,
                                SettingsFile file) {
        this.instruments = instruments;
        this.fees = fees;
        this.file = file;
    }

    @Override
    public List<ContractSpec> getInstruments() {
        return instruments.listInstruments();
    }

    @Override
    public void saveInstrument(ContractSpec instrument) {
        instruments.putInstrument(instrument);
        persist(null);
    }

    @Override
    public List<FeeProfile> getFeeProfiles() {
        return fees.snapshot();
    }

    @Override
    public boolean saveFeeProfileWithCallback(FeeProfile profile, Callback callback) {
        boolean stored = profile != null && (profile.getInstrumentId() != null
                ? fees.putInstrumentProfile(profile) : fees.putAssetClassProfile(profile));
        return stored && persist(callback);
    }

    @Override
    public boolean applyAssetDefaultWithCallback(String productSymbol, Callback callback) {
        return fees.removeInstrumentProfile(productSymbol) && persist(callback);
    }

    @Override
    public String describeSymbol(String productSymbol) {
        return productSymbol;
    }

    @Override
    public void bindInputField(JTextComponent field) {
    }

    /** Writes every instrument and fee profile; false when the write could not start. */
    private boolean persist(Callback callback) {
        Properties values = new Properties();
        InstrumentProperties.saveInstruments(values, instruments.listInstruments());
        FeeProfileProperties.write(values, fees.snapshot());
        SettingsFile.SettingsUpdate update =
                new SettingsFile.SettingsUpdate(values, List.of(), OWNED_PREFIXES);
        return runner.submit(runner.nextSequence(), () -> file.save(update),
                (seq, result, error, current) -> {
                    if (callback != null) {
                        callback.completed(error == null && result.isSaved(),
                                error == null ? result.getMessage() : "Settings were not saved.");
                    }
                });
    }
}
