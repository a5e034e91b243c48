/*
 * Checks that a capture copy lies inside a managed root folder and deletes such copies. The
 * lexical check in problemOf works on normalized absolute paths; resolveManagedCopy repeats it
 * against real paths so symbolic links cannot lead outside the root.
 */
package com.calnera.bookmap.pipper.capture;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;

public final class ManagedCopyPaths {
    private ManagedCopyPaths() {
    }

    // Returns null when the copy lies strictly inside the root, otherwise a user-facing reason.
    public static String problemOf(Path root, Path copy) {
        if (root == null || copy == null) return "Managed copy is unavailable";
        try {
            // Normalizing removes dot segments, so a path like root/../other fails the prefix
            // test.
            Path normalizedRoot = root.toAbsolutePath().normalize();
            Path normalizedCopy = copy.toAbsolutePath().normalize();
            return normalizedCopy.startsWith(normalizedRoot) && !normalizedCopy.equals(normalizedRoot)
                    ? null : "This is not inside Pipper’s managed capture folder";
        } catch (Throwable t) {
            return "Managed copy path is invalid";
        }
    }

    /**
     * For a copy that does not exist yet, walks up to the nearest existing ancestor, resolves its
     * real path and re-appends the remaining names; e.g. root/a/b/x.gif with only root/a present
     * resolves root/a and appends b/x.gif.
     */
    public static Path resolveManagedCopy(Path root, Path copy, boolean createParents) throws IOException {
        String problem = problemOf(root, copy);
        if (problem != null) throw new IOException("not a managed copy");
        Path rootReal = root.toRealPath();
        Path normalizedCopy = copy.toAbsolutePath().normalize();
        if (!Files.isDirectory(rootReal)) throw new IOException("managed capture folder is unavailable");
        Path containment;
        if (createParents && Files.notExists(normalizedCopy, LinkOption.NOFOLLOW_LINKS)) {
            Path existingParent = normalizedCopy.getParent();
            while (existingParent != null && Files.notExists(existingParent, LinkOption.NOFOLLOW_LINKS)) {
                existingParent = existingParent.getParent();
            }
            if (existingParent == null || !Files.isDirectory(existingParent)) {
                throw new IOException("managed image parent is unavailable");
            }
            containment = existingParent.toRealPath()
                    .resolve(existingParent.relativize(normalizedCopy))
                    .normalize();
        } else {
            // An existing copy must resolve to a regular file; directories are rejected.
            Path real = normalizedCopy.toRealPath();
            if (!Files.isRegularFile(real)) throw new IOException("managed-copy containment check failed");
            containment = real;
        }
        // The root itself never counts as contained.
        if (!containment.startsWith(rootReal) || containment.equals(rootReal)) {
            throw new IOException("managed-copy containment check failed");
        }
        return containment;
    }

    public static void deleteManagedCopy(Path root, Path copy) throws IOException {
        // A lexically valid copy that is already absent returns quietly; anything else goes
        // through the full resolution, which throws for paths outside the root.
        if (problemOf(root, copy) == null
                && Files.notExists(copy.toAbsolutePath().normalize(), LinkOption.NOFOLLOW_LINKS)) {
            return;
        }
        Files.deleteIfExists(resolveManagedCopy(root, copy, false));
    }
}
