/*
 * Keeps image annotation templates as JSON-lines files in one folder: a header line with schema,
 * type, id, name, size, colour, stroke and font size, then one line per annotation. Reading
 * accepts a file only if re-encoding the parsed template gives back exactly the same lines, and it
 * records a SHA-256 of the file bytes. Saving and deleting compare that hash with the file on
 * disk, so callers pass in the TemplateFile they read earlier. Both operations hold an exclusive
 * lock on a ".lock" file in the folder, and each public file operation throws on the Swing event
 * dispatch thread.
 */
package com.calnera.bookmap.pipper.imageedit;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javax.swing.SwingUtilities;

import com.calnera.bookmap.pipper.capture.ScreenshotFileNames;
import com.calnera.bookmap.pipper.json.JsonFiles;

/** Reads and writes image annotation templates without overwriting another template. */
public final class TemplateStore {
  /**
   * Caps how many files listTemplates reads, unreadable ones included; saveTemplate applies it
   * only to new templates (old == null).
   */
  public static final int MAX_TEMPLATES = 256;
  private final Path folder;

  public TemplateStore(Path folder) {
    if (folder == null) throw new IllegalArgumentException("Template folder is missing");
    // Normalized so checkPath can compare a file's parent with this folder using equals.
    this.folder = folder.toAbsolutePath().normalize();
  }

  public List<TemplateFile> listTemplates() throws IOException {
    checkNotUiThread();
    // A missing folder simply means no templates, but an existing symlink or non-directory still
    // fails in ensureFolderAvailable.
    if (!Files.exists(folder, LinkOption.NOFOLLOW_LINKS)) return Collections.emptyList();
    ensureFolderAvailable();
    List<TemplateFile> templates = new ArrayList<TemplateFile>();
    try (DirectoryStream<Path> stream = Files.newDirectoryStream(folder, "*.pipper-template.jsonl")) {
      for (Path path : stream) {
        // The check runs before each add, so the 257th matching file throws instead of being
        // silently dropped.
        if (templates.size() >= MAX_TEMPLATES) throw new IOException("There are too many templates to load at once");
        try { templates.add(readTemplate(path)); } catch (IOException e) {
          // Unreadable files stay listed with a null template, an empty hash and the error text;
          // saveTemplate and deleteTemplate refuse such entries.
          templates.add(new TemplateFile(path, null, "", e.getMessage()));
        }
      }
    }
    // Readable entries sort by template name and unreadable ones by file name, both ignoring case.
    templates.sort(Comparator.comparing(file -> file.template == null
        ? file.path.getFileName().toString() : file.template.name, String.CASE_INSENSITIVE_ORDER));
    return Collections.unmodifiableList(templates);
  }

  public TemplateFile readTemplate(Path path) throws IOException {
    checkNotUiThread(); checkPath(path);
    List<String> lines = ImageEditStore.readLimitedLines(path, 4194304L);
    if (lines.isEmpty()) throw new IOException("Template is empty");
    String header = lines.get(0);
    // && binds tighter than ||, so this rejects a schema other than 1 or 2, or any type other than
    // pipper-image-template.
    if (!"1".equals(JsonFiles.readRawField(header, "schema"))
        && !"2".equals(JsonFiles.readRawField(header, "schema"))
        || !"pipper-image-template".equals(JsonFiles.readStringField(header, "type"))) {
      throw new IOException("This template version is not supported");
    }
    try {
      // header line plus at most 256 annotation lines
      if (lines.size() > 257) {
        throw new IOException("Template contains too many annotations");
      }
      List<AnnotatedImage.Annotation> annotations = new ArrayList<AnnotatedImage.Annotation>();
      for (int i = 1; i < lines.size(); i++) annotations.add(ImageEditStore.decodeAnnotation(lines.get(i)));
      ImageTemplate template = new ImageTemplate(JsonFiles.readStringField(header, "id"),
          JsonFiles.readStringField(header, "name"), readInt(header, "width"), readInt(header, "height"),
          readInt(header, "argb"), (float) readDouble(header, "stroke"), (float) readDouble(header, "fontSize"), annotations);
      // Round-trip check: extra fields, another field order or other number text all fail; for
      // example "stroke":2 parses but re-encodes as 2.0, so the lines differ.
      if (!toLines(template).equals(lines)) throw new IOException("Template contains unsupported fields");
      // The hash covers the raw file bytes, which saveTemplate and deleteTemplate later compare
      // with a fresh read.
      return new TemplateFile(path, template, sha256Hex(Files.readAllBytes(path)), null);
    } catch (IllegalArgumentException | NullPointerException e) {
      // Number parse errors (NumberFormatException is an IllegalArgumentException) and constructor
      // validation failures become IOExceptions, which listTemplates turns into unreadable
      // entries.
      throw new IOException("Template could not be read", e);
    }
  }

  public SaveResult saveTemplate(ImageTemplate template, TemplateFile old) throws IOException {
    checkNotUiThread(); Files.createDirectories(folder); ensureFolderAvailable();
    // tryLock fails at once instead of waiting while another process or window holds the lock.
    try (FileChannel lockChannel = FileChannel.open(folder.resolve(".lock"), StandardOpenOption.CREATE,
        StandardOpenOption.WRITE, LinkOption.NOFOLLOW_LINKS);
        FileLock lock = tryLock(lockChannel)) {
      // The listing runs under the lock, so the checks below see no concurrent save or delete from
      // another lock holder.
      List<TemplateFile> existingTemplates = listTemplates();
      if (old == null && existingTemplates.size() >= MAX_TEMPLATES) {
        throw new IOException("There are too many templates to save another");
      }
      // Another file with the same id at a different path, such as an old file a rename could not
      // delete, blocks further saves of that id.
      for (TemplateFile existing : existingTemplates) {
        if (existing.template != null && existing.template.id.equals(template.id)
            && (old == null || !existing.path.equals(old.path))) {
          throw new IOException("A template rename needs recovery before another save");
        }
      }
      // A replacement must keep the template's id; renaming changes only the name part of the file
      // name.
      if (old != null && (old.template == null || !old.template.id.equals(template.id))) {
        throw new IOException("Unreadable templates cannot be replaced");
      }
      // Fails if the file was edited after the caller read it.
      if (old != null && !readTemplate(old.path).hash.equals(old.hash)) {
        throw new IOException("The template changed; reopen it first");
      }
      String sealedName = ScreenshotFileNames.sanitizeName(template.name);
      if (sealedName.isEmpty()) throw new IOException("Choose a readable template name");
      // For example, a sanitized name "Receipt" gives "Receipt--<id>.pipper-template.jsonl", so
      // changing the name moves the template to a new path.
      Path target = folder.resolve(sealedName + "--" + template.id + ".pipper-template.jsonl");
      if (Files.exists(target, LinkOption.NOFOLLOW_LINKS) && (old == null || !target.equals(old.path))) {
        throw new FileAlreadyExistsException(target.toString());
      }
      List<String> lines = toLines(template);
      // Uses the same byte limit that readTemplate passes when reading, so an oversized template
      // is never written.
      if (ImageEditStore.toUtf8Bytes(lines).length > 4194304L) {
        throw new IOException("Template contains too much annotation data");
      }
      // Overwriting in place first copies the current content to a ".previous" sibling file.
      if (old != null && target.equals(old.path)) {
        Path backupPath = folder.resolve(target.getFileName() + ".previous");
        // A backup holding a different id is left untouched and the save stops.
        if (Files.exists(backupPath, LinkOption.NOFOLLOW_LINKS)
            && !readTemplate(backupPath).template.id.equals(template.id)) {
          throw new IOException("Unknown previous template was preserved");
        }
        if (!JsonFiles.writeLines(backupPath, ImageEditStore.readLimitedLines(old.path,
            4194304L), "template-backup-")) {
          throw new IOException("The previous template could not be kept");
        }
      }
      // The hash comes from the expected bytes, the lines each ended by the platform line
      // separator, instead of from rereading the written file.
      String hash = sha256Hex((String.join(System.lineSeparator(), lines) + System.lineSeparator())
          .getBytes(StandardCharsets.UTF_8));
      TemplateFile saved = new TemplateFile(target, template, hash, null);
      if (!JsonFiles.writeLines(target, lines, "image-template-")) throw new IOException("Template could not be saved");
      boolean oldRemains = false;
      // After a rename the new file already exists, so removing the old one is best effort.
      if (old != null && !target.equals(old.path)) {
        try {
          // The old file is deleted only if it is unchanged; any failure just reports oldRemains
          // instead of failing a save that already succeeded.
          if (!readTemplate(old.path).hash.equals(old.hash)) throw new IOException("Previous template changed");
          Files.delete(old.path);
        } catch (IOException ignored) { oldRemains = true; }
      }
      return new SaveResult(saved, oldRemains);
    }
  }

  public void deleteTemplate(TemplateFile file) throws IOException {
    // Unreadable list entries have no id or hash to check against, so they are refused.
    checkNotUiThread(); if (file == null || file.template == null) throw new IOException("This template cannot be removed safely");
    ensureFolderAvailable(); try (FileChannel lockChannel = FileChannel.open(folder.resolve(".lock"),
        StandardOpenOption.CREATE, StandardOpenOption.WRITE, LinkOption.NOFOLLOW_LINKS);
        FileLock lock = tryLock(lockChannel)) {
      // readTemplate also confirms the path is a regular file directly in the folder.
      TemplateFile current = readTemplate(file.path);
      if (!current.hash.equals(file.hash)) throw new IOException("Template changed; reopen it first");
      Path previous = folder.resolve(file.path.getFileName() + ".previous");
      // A matching ".previous" backup is removed before the template; one holding another id stops
      // the delete.
      if (Files.exists(previous, LinkOption.NOFOLLOW_LINKS)) {
        if (!readTemplate(previous).template.id.equals(current.template.id)) {
          throw new IOException("Unknown previous template was preserved");
        }
        Files.delete(previous);
      }
      Files.delete(file.path);
    }
  }

  /**
   * The fixed field order here is what readTemplate's round-trip comparison relies on; the schema
   * number comes from the annotations.
   */
  private List<String> toLines(ImageTemplate template) {
    List<String> lines = new ArrayList<String>();
    lines.add("{\"schema\":" + ImageEditStore.schemaVersionFor(template.annotations)
        + ",\"type\":\"pipper-image-template\",\"id\":" + JsonFiles.quote(template.id)
        + ",\"name\":" + JsonFiles.quote(template.name)
        + ",\"width\":" + template.width + ",\"height\":" + template.height
        + ",\"argb\":" + template.argb + ",\"stroke\":" + template.stroke
        + ",\"fontSize\":" + template.fontSize + "}");
    for (AnnotatedImage.Annotation annotation : template.annotations) lines.add(ImageEditStore.encodeAnnotation(annotation));
    return lines;
  }

  private void ensureFolderAvailable() throws IOException {
    // A symlinked folder is refused even if it points at a directory.
    if (Files.isSymbolicLink(folder) || !Files.isDirectory(folder, LinkOption.NOFOLLOW_LINKS)) {
      throw new IOException("Template folder is unavailable");
    }
  }
  private void checkPath(Path path) throws IOException {
    ensureFolderAvailable();
    // Only direct children count: for folder /t, the path /t/sub/x has parent /t/sub and is
    // rejected.
    if (path == null || !path.toAbsolutePath().normalize().getParent().equals(folder)
        || Files.isSymbolicLink(path) || !Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)) {
      throw new IOException("Template path is unavailable");
    }
  }
  private static int readInt(String line, String key) { return Integer.parseInt(JsonFiles.readRawField(line, key)); }
  private static double readDouble(String line, String key) {
    double value = Double.parseDouble(JsonFiles.readRawField(line, key));
    // Rejects NaN and infinities, which Double.parseDouble accepts.
    if (!Double.isFinite(value)) throw new IllegalArgumentException("Invalid template number");
    return value;
  }
  private static String sha256Hex(byte[] bytes) {
    try {
      byte[] digest = MessageDigest.getInstance("SHA-256").digest(bytes);
      StringBuilder builder = new StringBuilder();
      // Masking stops sign extension, so byte -1 becomes 255 and prints "ff"; 32 bytes give 64
      // lowercase hex characters.
      for (byte value : digest) builder.append(String.format(Locale.ROOT, "%02x", value & 0xff));
      return builder.toString();
    } catch (NoSuchAlgorithmException e) { throw new IllegalStateException(e); }
  }
  private static void checkNotUiThread() {
    if (SwingUtilities.isEventDispatchThread()) {
      throw new IllegalStateException("Templates belong on the existing image worker");
    }
  }
  private static FileLock tryLock(FileChannel channel) throws IOException {
    // A null result means another process holds the lock; OverlappingFileLockException means this
    // JVM does, and both get the same message.
    try { FileLock lock = channel.tryLock();
      if (lock == null) throw new IOException("Templates are being saved in another window");
      return lock;
    } catch (OverlappingFileLockException e) {
      throw new IOException("Templates are being saved in another window", e);
    }
  }

  /**
   * Holds either a template with its file hash and a null error, or a null template with an empty
   * hash and an error message.
   */
  public static final class TemplateFile {
    public final Path path; public final ImageTemplate template; public final String hash; public final String error;
    private TemplateFile(Path path, ImageTemplate template, String hash, String error) {
      this.path = path; this.template = template; this.hash = hash; this.error = error;
    }
  }

  public static final class SaveResult {
    public final TemplateFile file; public final boolean oldRemains;
    private SaveResult(TemplateFile file, boolean oldRemains) { this.file = file; this.oldRemains = oldRemains; }
  }

  public static final class ImageTemplate {
    public final String id; public final String name; public final int width; public final int height;
    public final int argb; public final float stroke; public final float fontSize;
    public final List<AnnotatedImage.Annotation> annotations;
    public ImageTemplate(String id, String name, int width, int height, int argb, float stroke,
        float fontSize, List<AnnotatedImage.Annotation> annotations) {
      // The id must be 32 lowercase hex characters, matching what create builds. The name may hold
      // up to 80 characters before trimming and no control characters.
      if (id == null || !id.matches("[a-f0-9]{32}") || name == null || name.trim().isEmpty()
          || name.length() > 80 || name.chars().anyMatch(Character::isISOControl)) {
        throw new IllegalArgumentException("Choose a short template name");
      }
      // The result is discarded; building it runs Annotation's own checks on colour, stroke and
      // font size before any field is set.
      new AnnotatedImage.Annotation(AnnotatedImage.AnnotationType.BOX, 0, 0, 0, 0,
          argb, stroke, fontSize, "", null);
      // Size and annotations are checked by AnnotatedImage's constructor, and the list it keeps is
      // the one stored.
      AnnotatedImage validator = new AnnotatedImage("template", "0".repeat(64), width, height,
          null, annotations);
      this.id = id; this.name = name.trim(); this.width = width; this.height = height; this.argb = argb;
      this.stroke = stroke; this.fontSize = fontSize; this.annotations = validator.annotations;
    }

    public AnnotatedImage scaleTo(AnnotatedImage base) {
      List<AnnotatedImage.Annotation> all = new ArrayList<AnnotatedImage.Annotation>(base.annotations);
      // A template 1000 wide applied to an image 500 wide gives sx = 0.5, halving x positions; the
      // image's own annotations come first.
      double sx = base.width / (double) width, sy = base.height / (double) height;
      for (AnnotatedImage.Annotation annotation : annotations) all.add(annotation.scaled(sx, sy));
      return base.withAnnotations(all);
    }

    public static ImageTemplate create(String name, AnnotatedImage image, int argb, float stroke, float font) {
      // UUID.toString is lowercase hex with four dashes, so removing them leaves the 32 characters
      // the constructor requires.
      return new ImageTemplate(UUID.randomUUID().toString().replace("-", ""), name, image.width,
          image.height, argb, stroke, font, image.annotations);
    }
  }
}
