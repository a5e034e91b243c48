package com.calnera.bookmap.pipper.fees2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calnera.bookmap.pipper.fees.FeeBasis;
import com.calnera.bookmap.pipper.fees.FeeProfile;
import com.calnera.bookmap.pipper.fees.FeeProfileProperties;
import com.calnera.bookmap.pipper.fees.FeeProfileRegistry;
import com.calnera.bookmap.pipper.fees.SettingsFile;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RegistryProfileStoreTest {

    @TempDir
    Path dir;

    @Test
    void savedFeeAndInstrumentReachTheSettingsFile() throws Exception {
        Path file = dir.resolve("pipper.properties");
        InstrumentRegistry instruments = new InstrumentRegistry();
        RegistryProfileStore store = new RegistryProfileStore(instruments,
                new FeeProfileRegistry(), new SettingsFile(file));
        instruments.putInstrument(new ContractSpec("user|MES", "Micro ES",
                ContractSpec.AssetClass.FUTURE, 5.0));
        CompletableFuture<Boolean> saved = new CompletableFuture<>();
        assertTrue(store.saveFeeProfileWithCallback(FeeTables.makeFee("user|MES",
                ContractSpec.AssetClass.FUTURE, FeeBasis.ROUND_TRIP_PER_CONTRACT, 0.62, null),
                (ok, message) -> saved.complete(ok)));
        assertTrue(saved.get(10, TimeUnit.SECONDS));
        Properties written = new Properties();
        try (InputStream in = Files.newInputStream(file)) {
            written.load(in);
        }
        List<FeeProfile> fees = FeeProfileProperties.read(written);
        assertEquals(1, fees.size());
        assertEquals(0.62, fees.get(0).getRate(), 1e-9);
        assertEquals("Micro ES", InstrumentProperties.loadInstruments(written).get(0).getDescription());
    }
}
