package com.calnera.bookmap.pipper.json;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Backup-only storage for recorded trade data.
 *
 * <p>Recorded trade data is saved like this:
 * <ul>
 *   <li>file layout stays as-is</li>
 *   <li>every Backup Trade Data stores everything as one .zip file</li>
 *   <li>Restore from Backup reads it back into the original files/folders</li>
 * </ul>
 *
 * <h3>Safety contract</h3>
 * <ul>
 *   <li>A manual backup returns an honest {@link BackupResult} and never crashes
 *       or throws into callers.</li>
 *   <li>Destructive backup/restore paths fail if any relevant recorded-data
 *       file cannot be included completely.</li>
 *   <li>It never deletes any original trade-data file as part of routine backup.</li>
 *   <li>Every destructive restore writes one final safety backup before moving
 *       the selected backed-up files back into place.</li>
 * </ul>
 */
public final class TradeDataBackup {

    /** Number of newest backups kept by retention cleanup. */
    public static final int MAX_KEPT_BACKUPS = 20;

    /**
     * Fixed tags for the two automatic pre-destruction backups. The newest
     * backup of each tag is exempt from retention cleanup.
     */
    public static final String PRE_RESTORE_TAG   = "pre-restore";

    /** See {@link #PRE_RESTORE_TAG}. */
    public static final String PRE_CLEAR_ALL_TAG = "pre-clear-all";

    /**
     * Text order of this pattern equals time order, which selectStaleBackups and listBackups rely
     * on.
     */
    private static final DateTimeFormatter TIMESTAMP_FORMATTER =
            DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");

    /** Leftover temp files must be older than this before cleanup may delete them. */
    static final long STALE_AGE_MILLIS = 60L * 60L * 1000L;

    private final Path backupDir;
    private final List<Cohort> cohorts;
    private final Object fallbackLock;
    private final Consumer<String> logger;
    /** Applied to the backup ZIP's output stream; identity for the public constructor. */
    private final UnaryOperator<OutputStream> outputWrapper;

    private static Path defaultBackupDir() {
        return Paths.get(System.getProperty("user.home"), ".pipper")
                .toAbsolutePath().normalize();
    }

    static String relativeEntryName(Path p) {
        Path base = defaultBackupDir();
        Path abs = p.toAbsolutePath().normalize();
        // Both the root itself and paths outside it are refused. Entry names always use '/' so
        // they read the same on every platform.
        if (!abs.startsWith(base) || abs.equals(base))
            throw new IllegalArgumentException("backup path is not inside " + base + ": " + p);
        return base.relativize(abs).toString().replace(File.separatorChar, '/');
    }

    public TradeDataBackup(Path backupDir, List<Cohort> cohorts, Object fallbackLock,
                           Consumer<String> logger) {
        this(backupDir, cohorts, fallbackLock, logger, UnaryOperator.identity());
    }

    TradeDataBackup(Path backupDir, List<Cohort> cohorts, Object fallbackLock,
                    Consumer<String> logger, UnaryOperator<OutputStream> outputWrapper) {
        this.backupDir = backupDir;
        // A private copy, so later changes to the caller's list do not change the registered
        // cohorts.
        this.cohorts = Collections.unmodifiableList(new ArrayList<Cohort>(cohorts));
        this.fallbackLock = fallbackLock;
        this.logger = logger;
        this.outputWrapper = outputWrapper;
    }

    /**
     * The pure retention rule, kept public so tests can pin it.
     *
     * <p>Keeps the newest {@code keep} names, <b>plus</b> the newest
     * file per tagged-backup kind (see {@link #PRE_RESTORE_TAG},
     * {@link #PRE_CLEAR_ALL_TAG}) even beyond the limit. The input order is not
     * trusted: {@code yyyyMMdd-HHmmss} sorts chronologically as text.
     */
    public static List<String> selectStaleBackups(List<String> namesNewestFirst, int keep) {
        List<String> stale = new ArrayList<String>();
        // A null list, or one with at most keep names, yields nothing stale.
        if (namesNewestFirst == null || namesNewestFirst.size() <= keep) return stale;
        // Timestamped names sort oldest-first as text.
        List<String> names = new ArrayList<String>(namesNewestFirst);
        // Ascending text order is oldest first because every name shares one prefix and a
        // yyyyMMdd-HHmmss stamp.
        Collections.sort(names);
        List<String> reserved = new ArrayList<String>();
        for (String tag : new String[] { PRE_RESTORE_TAG, PRE_CLEAR_ALL_TAG }) {
            String newest = null;
            // In ascending order the last match is the newest of that tag.
            for (String n : names) if (isTaggedBackupName(n, tag)) newest = n;
            if (newest != null) reserved.add(newest);
        }
        // With 22 names and keep 20, the two oldest are candidates. If one of them is the newest
        // pre-restore backup, it is kept and 21 ZIPs remain.
        int candidates = names.size() - keep;
        for (int i = 0; i < candidates; i++) {
            if (!reserved.contains(names.get(i))) stale.add(names.get(i));
        }
        return stale;
    }

    /**
     * {@code "...-YYYYMMDD-HHmmss-TAG<-n>.zip"}, where the optional
     * {@code -n} is the intra-second collision suffix of {@link #backup}.
     */
    static boolean isTaggedBackupName(String name, String tag) {
        // Matches "...-HHmmss-pre-restore.zip" and "...-HHmmss-pre-restore-2.zip", but not a tag
        // that is only part of a longer suffix.
        return name != null
                && name.matches(".*-\\d{8}-\\d{6}-" + Pattern.quote(tag) + "(-\\d+)?\\.zip");
    }

    /** Best-effort/manual backup (never throws). */
    public BackupResult backup(String reason) {
        return createBackup(reason, false);
    }

    /** Safety backup before destructive operations. Fails on any incompleteness. */
    public BackupResult backupStrict(String reason) {
        return createBackup(reason, true);
    }

    private BackupResult createBackup(String reason, boolean strict) {
        Path tempBackup = null;
        try {
            // Collect each cohort's files under its lock; a cohort with an
            // ExportHandler exports its own snapshot, otherwise its collector
            // supplies the accepted files.
            List<Path> sources = new ArrayList<Path>();
            List<String> names = new ArrayList<String>();
            List<String> retained = new ArrayList<String>();
            // Contents of files outside the export cohorts, or the read failure, by source index.
            List<Object> contents = new ArrayList<Object>();
            for (Cohort cohort : cohorts) {
                List<Path> cohortFiles = new ArrayList<Path>();
                synchronized (cohort.lock) {
                    if (cohort.handler == null) cohort.collector.addExisting(cohortFiles);
                    else cohort.handler.exportTo(cohort.folder, cohortFiles, retained);
                    // Files outside the export cohorts are read while the lock is held, so a
                    // writer cannot change them part way through.
                    for (Path source : cohortFiles) {
                        if (cohortForEntry(relativeEntryName(source)) != null) { contents.add(null); continue; }
                        try { contents.add(Files.readAllBytes(source)); }
                        catch (Exception unreadable) { contents.add(unreadable); }
                    }
                }
                for (Path source : cohortFiles) {
                    sources.add(source);
                    // Throws for a source outside the data root, which fails the whole backup.
                    names.add(relativeEntryName(source));
                }
            }
            if (!retained.isEmpty())
                logger.accept("backupTradeData: incomplete export directories retained, not included " + retained);
            // Returns without creating the backup folder or a ZIP. Retained export directories are
            // still reported.
            if (sources.isEmpty())
                return BackupResult.skippedOnly(retained);

            Files.createDirectories(backupDir);
            // Defensive sweep for abandoned temp files from a prior crash.
            deleteStaleFiles(backupDir, fileName -> fileName.endsWith(".zip.part"));

            // Timestamped name so repeated backups stay separate.
            String stamp = LocalDateTime.now().format(TIMESTAMP_FORMATTER);
            // Every character outside [A-Za-z0-9_-] becomes '-', so "pre restore!" turns into
            // "pre-restore-". The fixed tags pass through unchanged and so still match
            // isTaggedBackupName.
            String suffix = (reason == null || reason.trim().isEmpty())
                    ? "backup" : reason.trim().replaceAll("[^A-Za-z0-9_-]", "-");
            // Avoid overwriting a ZIP from the same second or an unrelated prior one.
            Path zip = backupDir.resolve("pipper-backup-" + stamp + "-" + suffix + ".zip");
            // Checks the .part name too, so a backup still being written in the same second is
            // never reused. A second backup in one second with the same reason gets the "-1"
            // suffix, the next one "-2".
            for (int i = 1; Files.exists(zip) || Files.exists(partFileFor(zip)); i++)
                zip = backupDir.resolve("pipper-backup-" + stamp + "-" + suffix + "-" + i + ".zip");
            // Write beside the final name and move completed ZIPs only.
            final Path part = partFileFor(zip);
            tempBackup = part;
            List<String> skipped = new ArrayList<String>();
            int entries = 0;
            try (OutputStream output = Files.newOutputStream(part);
                 ZipOutputStream out = new ZipOutputStream(outputWrapper.apply(output))) {
                for (int i = 0; i < sources.size(); i++) {
                    byte[] data;
                    try {
                        Cohort owner = cohortForEntry(names.get(i));
                        if (owner == null) {
                            Object content = contents.get(i);
                            if (content instanceof Exception) throw (Exception) content;
                            data = (byte[]) content;
                        } else {
                            try (InputStream input = Files.newInputStream(
                                    sources.get(i), LinkOption.NOFOLLOW_LINKS)) {
                                // Reads one byte past the entry limit so an oversized file is
                                // detected without reading all of it. With a limit of 1000, up to
                                // 1001 bytes are read, and a length of 1001 means the file is too
                                // large.
                                data = input.readNBytes(
                                        (int) owner.handler.entryLimit(names.get(i)) + 1);
                                if (data.length > owner.handler.entryLimit(names.get(i)))
                                    throw new IOException("oversized export cohort file: " + names.get(i));
                            }
                        }
                    } catch (Exception selectedFileIncomplete) {
                        // A failure on an export-cohort file fails the whole backup through the
                        // outer catch. Only files outside the export cohorts may be left out and
                        // listed as skipped.
                        if (cohortForEntry(names.get(i)) != null) throw selectedFileIncomplete;
                        // Best-effort backup may omit an unrelated unreadable singleton.
                        skipped.add(names.get(i));
                        continue;
                    }
                    out.putNextEntry(new ZipEntry(names.get(i)));
                    // Each file is held fully in memory as one byte array while it is written.
                    new ByteArrayInputStream(data).transferTo(out);
                    out.closeEntry();
                    entries++;
                }
            }
            if (entries == 0 || (strict && !skipped.isEmpty())) {
                Files.deleteIfExists(part);
                logger.accept("backupTradeData FAILED (non-fatal): " + (entries == 0
                        ? "no file could be read " : "a safety backup left out ") + skipped);
                return BackupResult.failed();
            }
            // Runs before the move, so a published ZIP has always had its export entries re-read
            // and re-staged under the same limits that restore applies.
            verifyBackup(part);
            // Retained export directories are added only after the strict check. They are reported
            // as not included, but they never fail a strict backup on their own.
            skipped.addAll(retained);
            moveIntoPlace(part, zip);
            tempBackup = null; // ownership moved to the destination
            try (Stream<Path> existing = Files.list(backupDir)) {
                List<String> backupNames = new ArrayList<String>();
                // ".zip.part" files do not end with ".zip", so unfinished backups never enter
                // retention or the listing.
                existing.filter(f -> f.getFileName().toString().endsWith(".zip"))
                        .forEach(f -> backupNames.add(f.getFileName().toString()));
                // Runs after the new ZIP is published. As the newest name it is never among the
                // stale ones.
                for (String stale : selectStaleBackups(backupNames, MAX_KEPT_BACKUPS)) {
                    try { Files.deleteIfExists(backupDir.resolve(stale)); }
                    catch (Exception cleanupFailure) { /* next backup retries; never affects this one */ }
                }
            }
            logger.accept("trade-data BACKUP written: " + zip.getFileName() + " (" + entries
                    + " file(s), reason=" + reason
                    + (skipped.isEmpty()? "" : ", not included " + skipped) + ")");
            return BackupResult.saved(zip, skipped);
        } catch (Exception ex) {
            // Never propagate to callers.
            logger.accept("backupTradeData FAILED (non-fatal): " + ex);
            if (tempBackup != null)
                try { Files.deleteIfExists(tempBackup); } catch (Exception cleanup) {}
            return BackupResult.failed();
        }
    }

    /** All backup ZIPs in the backup folder, newest first. Empty when there are none. */
    public List<Path> listBackups() {
        List<Path> result = new ArrayList<Path>();
        try {
            if (!Files.isDirectory(backupDir)) return result;
            try (Stream<Path> s = Files.list(backupDir)) {
                s.filter(p -> p.getFileName().toString().endsWith(".zip"))
                 .forEach(result::add);
            }
            result.sort((a, b) -> b.getFileName().toString()
                    .compareTo(a.getFileName().toString())); // yyyyMMdd-HHmmss → newest first
        } catch (Exception ex) { /* unreadable listing = no backups */ }
        return result;
    }

    /**
     * Restores one backup ZIP back to its original locations.
     *
     * <p>Destructive steps happen only after the selected backup is staged
     * completely and one mandatory safety backup has succeeded.</p>
     */
    public RestoreResult restore(Path zip) {
        if (zip == null || !Files.isRegularFile(zip))
            return RestoreResult.ofStatus(RestoreResult.RestoreStatus.DAMAGED_NOTHING_CHANGED);
        // Entry names are relative to this data root.
        Path homePath = Paths.get(System.getProperty("user.home"), ".pipper");
        Path staging = null;
        try {
            int entries = 0;
            // 1. Stage every entry beneath the app root, already decompressed.
            List<String> relatives = new ArrayList<String>();
            List<Path> targets = new ArrayList<Path>();
            List<Path> staged = new ArrayList<Path>();
            Map<String, Path> cohortStaged = new LinkedHashMap<String, Path>();
            Map<String, Path> cohortTargets = new LinkedHashMap<String, Path>();
            LinkedHashMap<String, Long> cohortBytes = new LinkedHashMap<String, Long>();
            LinkedHashMap<String, Integer> cohortCounts = new LinkedHashMap<String, Integer>();
            try {
                Files.createDirectories(homePath);
                // Only staging directories older than the stale age are removed, so a restore
                // running at the same time keeps its own.
                deleteStaleFiles(homePath, n -> n.startsWith(".restore-"));
                staging = Files.createTempDirectory(homePath, ".restore-");
                try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
                    ZipEntry entry;
                    while ((entry = in.getNextEntry()) != null) {
                        entries++;
                        // ZIPs written on Windows may carry '\\' separators; normalise
                        // every entry name once, here, where every entry passes through.
                        String normalizedEntry = entry.getName().replace('\\', '/');
                        Cohort normalizedOwner = cohortForEntry(normalizedEntry);
                        // Export-cohort entries must already use '/' separators and must not be
                        // directories. Any other name counts as aliasing and refuses the whole
                        // archive.
                        if (normalizedOwner != null && (!normalizedEntry.equals(entry.getName())
                                || entry.isDirectory()))
                            throw new IOException("aliased or directory export ZIP entry: " + entry.getName());
                        Path target = homePath.resolve(normalizedEntry).normalize();
                        // An entry that resolves outside the data root, such as "../x", is dropped
                        // without failing the restore.
                        if (!target.startsWith(homePath)) {
                            in.closeEntry();
                            continue; // unsafe archive path, not just an unrelated entry
                        }
                        String normalizedRelative = homePath.relativize(target).toString()
                                .replace('\\', '/');
                        // Refuses a cohort entry whose name changes under normalisation. For
                        // example, a name containing "../" or "./" that still lands in a cohort
                        // folder would otherwise bypass the per-folder duplicate check.
                        if (cohortForEntry(normalizedRelative) != null
                                && (!normalizedEntry.equals(entry.getName())
                                || !normalizedEntry.equals(normalizedRelative)))
                            throw new IOException("aliased export cohort ZIP entry: " + entry.getName());
                        if (entry.isDirectory()) {
                            in.closeEntry();
                            continue;
                        }

                        // Staged files are named by index, never by archive name, so entry names
                        // cannot pick paths inside staging.
                        Path stagedFile = staging.resolve("entry-" + staged.size());
                        if (normalizedOwner == null) {
                            // Non-cohort files are copied without cohort limits.
                            Files.copy(in, stagedFile);
                        } else {
                            copyCohortEntry(in, stagedFile, normalizedEntry, normalizedOwner,
                                    cohortBytes, cohortCounts);
                        }
                        in.closeEntry();
                        relatives.add(normalizedEntry);
                        targets.add(target);
                        staged.add(stagedFile);
                    }
                }
                // ZipInputStream walks local headers, while ZipFile reads the central directory.
                // If the two counts differ, the archive hides or loses entries, and it is refused
                // before anything changes.
                if (!staged.isEmpty())
                    try (ZipFile whole = new ZipFile(zip.toFile())) {
                        if (whole.size() != entries)
                            throw new IOException("central directory lists " + whole.size()
                                    + " entries, read " + entries);
                    }
                cohortStaged.putAll(stageEntries(relatives, staged, staging));
                for (String relative : cohortStaged.keySet()) {
                    // The trailing '/' lets the folder name satisfy the prefix matchers of managed
                    // folders.
                    synchronized (lockFor(relative + "/")) {
                        Path folder = homePath.resolve(relative);
                        Cohort cohort = cohortForFolder(relative);
                        Path staleTarget = cohort.handler.resolveTarget(folder)
                                .toAbsolutePath().normalize();
                        // The export target must sit in the same parent as the folder and must not
                        // be the folder itself.
                        if (!staleTarget.getParent().equals(
                                folder.toAbsolutePath().normalize().getParent())
                                || staleTarget.equals(folder.toAbsolutePath().normalize()))
                            throw new IOException("export restore target must be a fresh physical sibling: "
                                    + staleTarget);
                        // An existing destination is never overwritten.
                        if (Files.exists(staleTarget, LinkOption.NOFOLLOW_LINKS)) {
                            logger.accept("restoreFromBackup: fresh export destination collision preserved, nothing changed: " + staleTarget);
                            return RestoreResult.exportCollision(staleTarget);
                        }
                        cohort.handler.prepareTarget(staleTarget);
                        cohortTargets.put(relative, staleTarget);
                    }
                }
            } catch (Exception unreadable) {
                logger.accept("restoreFromBackup: " + zip.getFileName()
                        + " could not be read in full, nothing changed: " + unreadable);
                return RestoreResult.ofStatus(
                        RestoreResult.RestoreStatus.DAMAGED_NOTHING_CHANGED);
            }
            // No staged file entries means the ZIP holds no trade data.
            if (staged.isEmpty()) {
                logger.accept("restoreFromBackup: "
                        + zip.getFileName() + " holds no trade data, nothing changed");
                return RestoreResult.ofStatus(
                        RestoreResult.RestoreStatus.NOT_A_BACKUP);
            }
            // 2. Save current state only after every selected entry decompressed.
            BackupResult preRestore = backupStrict(PRE_RESTORE_TAG);
            if (preRestore.isFailed()) {
                logger.accept("restoreFromBackup: the pre-restore backup failed, nothing changed");
                return RestoreResult.ofStatus(RestoreResult.RestoreStatus.SAFETY_BACKUP_FAILED_NOTHING_CHANGED);
            }
            Path safetyBackup = preRestore.getPath();
            String safetyName = safetyBackup == null ? null : safetyBackup.getFileName().toString();
            // 3. Install the staged files. A later failure reports how far it got
            // and which export destinations were left incomplete.
            int restored = 0;
            List<Path> leftovers = new ArrayList<Path>();
            try {
                for (int i = 0; i < staged.size(); i++) {
                    // Export-cohort entries are skipped in this loop and installed afterwards, one
                    // folder at a time, through their handler.
                    if (cohortForEntry(relatives.get(i)) != null) continue;
                    Files.createDirectories(targets.get(i).getParent());
                    synchronized (lockFor(relatives.get(i))) {
                        moveIntoPlace(staged.get(i), targets.get(i));
                        restored++;
                    }
                }
                for (Map.Entry<String, Path> cohort : cohortStaged.entrySet()) {
                    Path staleTarget = cohortTargets.get(cohort.getKey());
                    Cohort schedule = cohortForFolder(cohort.getKey());
                    synchronized (schedule.lock) {
                        // Runs again here under the cohort lock, even though staging already
                        // prepared this target.
                        schedule.handler.prepareTarget(staleTarget);
                        if (!Files.exists(staleTarget.getParent(), LinkOption.NOFOLLOW_LINKS)) {
                            // Creating the parent counts as a change, so a later failure reports
                            // PARTLY_RESTORED rather than MOVE_FAILED_NOTHING_CHANGED.
                            Files.createDirectory(staleTarget.getParent());
                            restored++;
                        }
                        Files.createDirectory(staleTarget);
                        restored++;
                        // The target is listed before moveEntry and removed only after moveEntry
                        // succeeds, so an interrupted move reports the created but incomplete
                        // directory.
                        leftovers.add(staleTarget);
                        schedule.handler.moveEntry(cohort.getValue(), staleTarget);
                        leftovers.remove(staleTarget);
                    }
                }
            } catch (Exception interrupted) {
                logger.accept("restoreFromBackup FAILED after " + restored + " of "
                        + staged.size() + " file(s) (non-fatal): " + interrupted
                        + "; pre-restore backup " + safetyName + "; incomplete exports retained " + leftovers);
                // Reaching this point with restored == 0 means no file was moved, so current data
                // is intact and no reload is needed.
                if (restored == 0)
                    return RestoreResult.ofStatus(RestoreResult.RestoreStatus.MOVE_FAILED_NOTHING_CHANGED);
                runReloads();
                return RestoreResult.partlyRestoredWithLeftovers(safetyName, leftovers);
            }
            boolean reloaded = runReloads();
            logger.accept("trade data RESTORED from backup " + zip.getFileName());
            return RestoreResult.ofStatus(reloaded
                            ? RestoreResult.RestoreStatus.RESTORED
                            : RestoreResult.RestoreStatus.RESTORED_RELOAD_FAILED);
        } finally {
            // Staging is temporary and the backup ZIP has been left untouched.
            deleteRecursively(staging);
        }
    }

    private Cohort cohortForEntry(String relative) throws IOException {
        for (Cohort cohort : cohorts) {
            // Cohorts without a handler, and names for which resolveKey returns null, never count
            // as export entries.
            if (cohort.handler != null && cohort.matcher.test(relative)
                    && cohort.handler.resolveKey(relative) != null) return cohort;
        }
        return null;
    }

    private Cohort cohortForFolder(String folder) throws IOException {
        for (Cohort cohort : cohorts) {
            if (cohort.handler != null && cohort.matcher.test(folder + "/"))
                return cohort;
        }
        // Every staged export folder must map to a registered handler cohort, otherwise the
        // restore is refused as unreadable.
        throw new IOException("unregistered restore cohort: " + folder);
    }

    private static void copyCohortEntry(InputStream input, Path target, String relative,
                                        Cohort cohort, Map<String, Long> folderBytes,
                                        Map<String, Integer> folderEntries) throws IOException {
        String folder = cohort.handler.resolveKey(relative);
        // The entry count is checked before any bytes are copied. The byte total is updated only
        // after a complete copy.
        int entries = folderEntries.getOrDefault(folder, 0) + 1;
        if (entries > cohort.handler.maxEntries())
            throw new IOException("too many export cohort ZIP entries");
        folderEntries.put(folder, entries);
        long alreadyAccepted = folderBytes.getOrDefault(folder, 0L);
        // The budget is the smaller of the per-entry limit and what remains of the folder total.
        // With a total of 10 MB, 9 MB already accepted and an entry limit of 4 MB, the budget is 1
        // MB.
        long fileBudget = Math.min(cohort.handler.entryLimit(relative),
                cohort.handler.totalLimit() - alreadyAccepted);
        long copied = 0;
        // CREATE_NEW refuses an existing file, so each staged slot is written exactly once.
        try (OutputStream output = Files.newOutputStream(target, StandardOpenOption.CREATE_NEW)) {
            byte[] buffer = new byte[32768];
            int n;
            while ((n = input.read(buffer)) != -1) {
                copied += n;
                if (copied > fileBudget)
                    throw new IOException("export cohort ZIP exceeds refusal budget");
                output.write(buffer, 0, n);
            }
        }
        folderBytes.put(folder, alreadyAccepted + copied);
    }

    private Map<String, Path> stageEntries(List<String> relatives, List<Path> staged,
                                           Path staging) throws IOException {
        Map<String, Path> result = new LinkedHashMap<String, Path>();
        for (Cohort cohort : cohorts) {
            if (cohort.handler == null) continue;
            Map<String, Path> files = new LinkedHashMap<String, Path>();
            for (int i = 0; i < relatives.size(); i++) {
                String relative = relatives.get(i);
                if (!cohort.matcher.test(relative) || cohort.handler.resolveKey(relative) == null)
                    continue;
                // Two entries with the same name in one export cohort refuse the archive instead
                // of letting one overwrite the other.
                if (files.putIfAbsent(relative, staged.get(i)) != null)
                    throw new IOException("duplicate export cohort ZIP entry: " + relative);
            }
            result.putAll(cohort.handler.stageFiles(files, staging));
        }
        return result;
    }

    /** Re-reads the written ZIP's export entries before it is moved into place. */
    private void verifyBackup(Path zip) throws IOException {
        // Without any export cohort there is nothing to re-check, so the written ZIP is published
        // as is.
        if (cohorts.stream().noneMatch(c -> c.handler != null)) return;
        Path verification = Files.createTempDirectory(backupDir, ".cohort-check-");
        try {
            List<String> names = new ArrayList<String>();
            List<Path> files = new ArrayList<Path>();
            LinkedHashMap<String, Long> bytesByFolder = new LinkedHashMap<String, Long>();
            LinkedHashMap<String, Integer> entriesByFolder = new LinkedHashMap<String, Integer>();
            int entries = 0;
            try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
                ZipEntry entry;
                while ((entry = in.getNextEntry()) != null) {
                    entries++;
                    Cohort cohort = cohortForEntry(entry.getName());
                    // Only export entries are extracted. Other entries are just counted for the
                    // central-directory comparison.
                    if (cohort != null) {
                        if (entry.isDirectory())
                            throw new IOException("directory in export cohort ZIP");
                        Path file = verification.resolve("entry-" + files.size());
                        copyCohortEntry(in, file, entry.getName(), cohort,
                                bytesByFolder, entriesByFolder);
                        names.add(entry.getName());
                        files.add(file);
                    }
                    in.closeEntry();
                }
            }
            try (ZipFile whole = new ZipFile(zip.toFile())) {
                if (whole.size() != entries)
                    throw new IOException("export backup central directory disagrees with staged ZIP");
            }
            // The staged result is discarded; this call runs only so the handler's checks can
            // throw.
            stageEntries(names, files, verification);
        } finally {
            deleteRecursively(verification);
        }
    }

    private boolean runReloads() {
        boolean reloaded = true;
        for (Cohort cohort : cohorts) {
            if (cohort.reloader == null) continue; // no in-memory copy to refresh
            try {
                cohort.reloader.run();
            } catch (Throwable reloadFailure) {
                // One failed reload must not cost the other cohorts their refresh.
                reloaded = false;
                logger.accept("restoreFromBackup: a reload FAILED (non-fatal): " + reloadFailure);
            }
        }
        return reloaded;
    }

    /** The lock of the cohort that owns the given entry name, else the fallback lock. */
    private Object lockFor(String relative) {
        for (Cohort cohort : cohorts) {
            // The first cohort whose matcher accepts the name wins, including cohorts without a
            // handler. Names that no cohort claims use the fallback lock.
            if (cohort.matcher.test(relative)) return cohort.lock;
        }
        return fallbackLock;
    }

    // --- atomic publication --------------------------------------

    /** The sibling temp file a backup ZIP is assembled in before publication. */
    private static Path partFileFor(Path target) {
        return target.resolveSibling(target.getFileName().toString() + ".part");
    }

    /** Same-directory move-over-existing. */
    private static void moveIntoPlace(Path from, Path to) throws IOException {
        // The ZIP and its .part share a directory. If an atomic move is refused, a plain replacing
        // move is used instead.
        try {
            Files.move(from, to, StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException atomicUnsupported) {
            Files.move(from, to, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Deletes entries in dir whose names match and that are older than
     * {@link #STALE_AGE_MILLIS}. Any individual deletion failure is swallowed;
     * the next run simply retries.
     */
    private static void deleteStaleFiles(Path dir, Predicate<String> matcher) {
        // Only entries last modified more than STALE_AGE_MILLIS ago are deleted.
        long cutoff = System.currentTimeMillis() - STALE_AGE_MILLIS;
        try (Stream<Path> children = Files.list(dir)) {
            List<Path> snapshot = new ArrayList<Path>();
            children.filter(p -> matcher.test(p.getFileName().toString()))
                    .forEach(snapshot::add);
            for (Path p : snapshot) {
                try {
                    if (Files.getLastModifiedTime(p).toMillis() < cutoff) deleteRecursively(p);
                } catch (Exception ignored) { /* vanished/locked entry: next run retries */ }
            }
        } catch (Exception ignored) { /* unlistable dir: nothing to sweep */ }
    }

    private static void deleteRecursively(Path path) {
        if (path == null) return;
        try {
            // A symbolic link to a directory is removed as a link, and its target is never
            // descended into.
            if (Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)) {
                try (Stream<Path> children = Files.list(path)) {
                    List<Path> snapshot = new ArrayList<Path>();
                    children.forEach(snapshot::add);
                    for (Path child : snapshot) deleteRecursively(child);
                }
            }
            Files.deleteIfExists(path);
        } catch (Exception ignored) { /* best-effort temp cleanup only */ }
    }

    /** Supplies the files a cohort currently holds. */
    @FunctionalInterface
    public interface ExistingFileCollector {
        void addExisting(List<Path> into) throws IOException;
    }

    /** Exports, limits, stages and restores the files of one managed export folder. */
    public interface ExportHandler {
        String getPrefix();
        void exportTo(Path targetDir, List<Path> files, List<String> incomplete) throws IOException;

        String resolveKey(String relative) throws IOException;
        long entryLimit(String relative);
        long totalLimit();
        int maxEntries();
        Map<String, Path> stageFiles(Map<String, Path> zipEntries, Path staging) throws IOException;
        Path resolveTarget(Path folder) throws IOException;
        void prepareTarget(Path target) throws IOException;
        void moveEntry(Path staged, Path target) throws IOException;
    }

    /** Storage cohort entry: its lock, file collector, and entry matcher. */
    public static final class Cohort {
        final Object lock;
        final ExistingFileCollector collector;
        final Predicate<String> matcher;
        // null = nothing to refresh after a restore.
        final Runnable reloader;
        // non-null only for managed export folders.
        final Path folder;
        final ExportHandler handler;

        private Cohort(Object lock, ExistingFileCollector collector, Predicate<String> matcher,
                       Runnable reloader) { this(lock, collector, matcher, reloader, null, null); }
        private Cohort(Object lock, ExistingFileCollector collector, Predicate<String> matcher,
                       Runnable reloader, Path folder, ExportHandler handler) {
            this.lock = lock; this.collector = collector; this.matcher = matcher;
            this.reloader = reloader; this.folder = folder; this.handler = handler;
        }

        public static Cohort forManagedFolder(Object lock, Path folder, String prefix,
                                               Runnable reload, ExportHandler handler) {
            // The prefix must equal the folder's entry name plus '/', and must also equal the
            // handler's own prefix. For example, a folder "exports" needs the prefix "exports/".
            if (!(relativeEntryName(folder) + "/").equals(prefix)
                    || handler == null || !prefix.equals(handler.getPrefix()))
                throw new IllegalArgumentException("invalid export cohort registration: " + prefix);
            // The collector adds nothing, because createBackup asks the handler to export this
            // cohort instead.
            return new Cohort(lock, into -> { }, name -> name.startsWith(prefix), reload,
                    folder, handler);
        }

        /** Used for individual files; only the given paths are backed up. */
        public static Cohort forPaths(Object lock, Runnable reloader, Path... files) {
            List<Path> snapshot = new ArrayList<>();
            List<String> names = new ArrayList<>();
            for (Path file : files) {
                // Names are fixed here, and a path outside the data root is refused at
                // registration.
                names.add(relativeEntryName(file));
                snapshot.add(file);
            }
            return new Cohort(lock, into -> {
                for (Path file : snapshot) {
                    // Missing paths and directories are left out without an error.
                    if (Files.exists(file) && !Files.isDirectory(file)) into.add(file);
                }
            }, names::contains, reloader);
        }

        /** A folder of {@code .jsonl} files. */
        public static Cohort forJsonlFolder(Object lock, Path folder, String prefix,
                                             Runnable reloader) {
            return forFolder(lock, folder, prefix, reloader, ".jsonl");
        }

        /** Snapshot the files of one folder that end with one of the given suffixes. */
        public static Cohort forFolder(Object lock, Path folder, String prefix,
                                        Runnable reloader, String... suffixes) {
            String expected = relativeEntryName(folder) + "/";
            if (!expected.equals(prefix))
                throw new IllegalArgumentException("backup folder prefix " + prefix + " is not " + expected);
            return new Cohort(lock, into -> {
                // A missing folder contributes nothing. Only direct children are listed, never
                // subfolders.
                if (!Files.isDirectory(folder)) return;
                try (Stream<Path> dir = Files.list(folder)) {
                    dir.filter(p -> hasAnySuffix(p.getFileName().toString(), suffixes)
                            && !Files.isDirectory(p))
                            .forEach(into::add);
                }
            }, name -> name.startsWith(prefix), reloader);
        }

        private static boolean hasAnySuffix(String name, String[] suffixes) {
            // Null or empty suffixes are ignored, so an empty suffix can never match every file.
            for (String suffix : suffixes) if (suffix != null && !suffix.isEmpty() && name.endsWith(suffix)) return true;
            return false;
        }
    }

    /** Result of {@link #backup}. */
    public static final class BackupResult {
        private final BackupStatus status;
        private final Path path;
        private final List<String> skipped;

        private BackupResult(BackupStatus status, Path path, List<String> skipped) {
            this.status = status;
            this.path = path;
            this.skipped = Collections.unmodifiableList(new ArrayList<String>(skipped));
        }

        static BackupResult saved(Path path, List<String> skipped) {
            return new BackupResult(BackupStatus.SAVED, path, skipped);
        }
        static BackupResult nothingToBackUp() {
            return new BackupResult(BackupStatus.NOTHING_TO_BACK_UP, null, Collections.emptyList());
        }
        static BackupResult skippedOnly(List<String> skipped) {
            // Reports NOTHING_TO_BACK_UP but keeps the retained export directories in the skipped
            // list.
            return new BackupResult(BackupStatus.NOTHING_TO_BACK_UP, null, skipped);
        }
        static BackupResult failed() {
            return new BackupResult(BackupStatus.FAILED, null, Collections.emptyList());
        }

        public BackupStatus getStatus() { return status; }
        public Path getPath() { return path; }
        /** Entries left out of the backup. */
        public List<String> getSkipped() { return skipped; }
        public boolean isFailed() { return status == BackupStatus.FAILED; }
        @Override public String toString() {
            return status + (path == null? "" : " " + path.getFileName())
                    + (skipped.isEmpty()? "" : " skipped=" + skipped);
        }

        public enum BackupStatus {
            /** The backup ZIP was written. */
            SAVED,
            /** Nothing to back up; no path. */
            NOTHING_TO_BACK_UP,
            /** Backup failed non-fatally. */
            FAILED
        }
    }

    /** Result of {@link #restore}. */
    public static final class RestoreResult {
        private final RestoreStatus status;
        private final String note;
        /** Export destinations that were left incomplete. */
        private final List<Path> incomplete;
        /** Destination that already existed and was left untouched. */
        private final Path collisionPath;

        private RestoreResult(RestoreStatus status, String note) {
            this(status, note, Collections.emptyList());
        }
        private RestoreResult(RestoreStatus status, String note, List<Path> incomplete) {
            this(status, note, incomplete, null);
        }
        private RestoreResult(RestoreStatus status, String note, List<Path> incomplete,
                              Path collisionPath) {
            this.status = status;
            this.note = note;
            this.incomplete = Collections.unmodifiableList(new ArrayList<Path>(incomplete));
            this.collisionPath = collisionPath;
        }

        static RestoreResult ofStatus(RestoreStatus status) { return new RestoreResult(status, null); }
        /** note holds the pre-restore backup name so the UI can tell the user where the undo point is. */
        static RestoreResult partlyRestored(String note) {
            return new RestoreResult(RestoreStatus.PARTLY_RESTORED, note);
        }
        static RestoreResult partlyRestoredWithLeftovers(String note, List<Path> incomplete) {
            return new RestoreResult(RestoreStatus.PARTLY_RESTORED, note, incomplete);
        }
        static RestoreResult exportCollision(Path collisionPath) {
            return new RestoreResult(RestoreStatus.EXPORT_COLLISION_NOTHING_CHANGED, null,
                    Collections.emptyList(), collisionPath);
        }

        public RestoreStatus getStatus() { return status; }
        public String getNote() { return note; }
        public List<Path> getIncomplete() { return incomplete; }
        /** The destination that refused fresh creation, or {@code null} when no collision occurred. */
        public Path getCollisionPath() { return collisionPath; }
        public boolean isRestored() { return status == RestoreStatus.RESTORED; }
        /** True when at least part of the backup was restored. */
        public boolean isSuccessful() {
            // Counts a partial restore as success; callers needing a full restore should use
            // isRestored.
            return status == RestoreStatus.RESTORED || status == RestoreStatus.PARTLY_RESTORED
                    || status == RestoreStatus.RESTORED_RELOAD_FAILED;
        }
        @Override public String toString() {
            return note == null? status.name() : status + " " + note;
        }

        public enum RestoreStatus {
            /** All files have been moved back. */
            RESTORED,
            /** The chosen ZIP contained no trade data — nothing was touched. */
            NOT_A_BACKUP,
            /** Backup unreadable/corrupt before anything changed. */
            DAMAGED_NOTHING_CHANGED,
            /** Pre-restore safety backup failed; nothing was moved back. */
            SAFETY_BACKUP_FAILED_NOTHING_CHANGED,
            /** Installing failed before any move: current data is intact. */
            MOVE_FAILED_NOTHING_CHANGED,
            /** Installing failed part way; the note names the pre-restore backup. */
            PARTLY_RESTORED,
            /** All files restored, but a reload failed and the UI may be stale. */
            RESTORED_RELOAD_FAILED,
            /** An export destination already existed; nothing was changed. */
            EXPORT_COLLISION_NOTHING_CHANGED
        }
    }
}
