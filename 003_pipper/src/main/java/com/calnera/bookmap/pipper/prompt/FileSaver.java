package com.calnera.bookmap.pipper.prompt;

import java.awt.datatransfer.StringSelection;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.UUID;

import com.calnera.bookmap.pipper.ui.ClipboardHolder;

/**
 * Writes a prompt to a plain text file. Never overwrites an existing file,
 * and writes through a temporary file beside the target so a failed write
 * cannot leave a half-written file under the final name.
 */
public final class FileSaver {

    /** Puts text on the clipboard. */
    public interface ClipboardSink {
        void put(String text);
    }

    public enum SaveResult {
        SAVED, EXISTS, FAILED
    }

    private FileSaver() {
    }

    public static ClipboardSink clipboardSink() {
        return text -> ClipboardHolder.getClipboard()
                .setContents(new StringSelection(text), null);
    }

    /** Writes the whole string; FAILED for a null text. */
    public static SaveResult saveText(Path target, String text) {
        // A null text returns FAILED without creating any file.
        return text == null ? SaveResult.FAILED : saveWith(target, w -> w.write(text));
    }

    /**
     * Streams the writer's text into a temporary file in the target's folder,
     * then moves it into place only when the final name is still free. Falls
     * back to a plain move where an atomic move is not supported.
     */
    public static SaveResult saveWith(Path target, TextWriter writer) {
        if (target == null || writer == null) {
            return SaveResult.FAILED;
        }
        // This first check only avoids creating a temporary file when the name is already taken.
        // The check after the write is what guards against a file appearing in the meantime.
        if (Files.exists(target)) {
            return SaveResult.EXISTS;
        }
        // The temporary file sits in the same folder, so the move stays on one file system. Its
        // random suffix means CREATE_NEW never collides with another save's temporary file.
        Path temp = target.resolveSibling(
                target.getFileName() + ".part-" + UUID.randomUUID());
        try {
            try (Writer out = Files.newBufferedWriter(temp, StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE)) {
                writer.write(out);
            }
            if (Files.exists(target)) {
                // Something raced us into the final name. Nothing from our temporary file may go on top of it.
                return SaveResult.EXISTS;
            }
            try {
                Files.move(temp, target, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                Files.move(temp, target);
            }
            return SaveResult.SAVED;
        } catch (FileAlreadyExistsException e) {
            return SaveResult.EXISTS;
        } catch (Exception e) {
            return SaveResult.FAILED;
        } finally {
            // Runs on every path. After a successful move the temporary file is gone, so this
            // deletes nothing.
            try {
                Files.deleteIfExists(temp);
            } catch (Exception ignored) {
                // The temporary file is left behind.
            }
        }
    }

    /** Streams the file text into the temporary file. */
    @FunctionalInterface
    public interface TextWriter {
        void write(Writer out) throws IOException;
    }
}
