package com.calnera.bookmap.pipper.capture;

import com.calnera.bookmap.pipper.Pipper;
import com.calnera.bookmap.pipper.imageedit.ImageEditStore;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.SwingUtilities;

/**
 * The capture host the add-on runs: the folder and layout come from the settings, and session
 * lists and errors are handed on the event thread. Day-folder moves and retention deletes keep
 * the interface defaults (rolled back).
 */
public final class SettingsCaptureHost implements CaptureManager.CaptureHost {

    private final Supplier<Pipper.PipperSettings> settings;
    private final BiConsumer<String, List<CaptureRecord>> onSession;
    private final Consumer<String> onError;

    /**
     * @param settings  the live settings
     * @param onSession receives a session's key and updated list on the event thread
     * @param onError   receives capture error messages on the event thread
     */
    public SettingsCaptureHost(Supplier<Pipper.PipperSettings> settings,
                               BiConsumer<String, List<CaptureRecord>> onSession,
                               Consumer<String> onError) {
        this.settings = settings;
        this.onSession = onSession;
        this.onError = onError;
    }

    @Override
    public String getRootPath() {
        return rootOf(settings.get());
    }

    /** The screenshot folder setting; empty means Pipper's own data folder (~/.pipper/screenshots). */
    public static String rootOf(Pipper.PipperSettings settings) {
        String folder = settings.captureFolder == null ? "" : settings.captureFolder.trim();
        return folder.isEmpty() ? Paths.get(System.getProperty("user.home"), ".pipper", "screenshots").toString() : folder;
    }

    /** An image with a saved edit is read as that edit; the original file stays as it was. */
    @Override
    public Path managedPath(Path identity) throws IOException {
        return ImageEditStore.resolveSavedExport(identity);
    }

    @Override
    public String dayLabel() {
        return settings.get().captureLayout;
    }

    /** No retention limit is configured, so the retention sweep never runs. */
    @Override
    public int getDaySlotLimit() {
        return 0;
    }

    @Override
    public void notifyResult(String sessionKey, CaptureRecord result,
                             List<CaptureRecord> updatedSession) {
        notifyList(sessionKey, updatedSession);
    }

    @Override
    public void notifyList(String sessionKey, List<CaptureRecord> updatedSession) {
        SwingUtilities.invokeLater(() -> onSession.accept(sessionKey, updatedSession));
    }

    @Override
    public void notifyError(String message) {
        SwingUtilities.invokeLater(() -> onError.accept(message));
    }
}
