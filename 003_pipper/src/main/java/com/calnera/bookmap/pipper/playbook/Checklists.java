/*
 * Holds an immutable list of setup checklists and builds changed copies instead of mutating it.
 * Lookups scan in list order and return the first match or null. withChecklist is the shared write
 * path; renameSetup and callers that create a checklist through findOrCreate go through it. toJson
 * and fromJson convert one checklist to and from a flat JSON object whose items are "key|text"
 * strings; fromJson drops bad items, clamps the version and filters the image path through
 * validatePlaybookImage.
 */
package com.calnera.bookmap.pipper.playbook;

import com.calnera.bookmap.pipper.json.JsonFiles;
import com.calnera.bookmap.pipper.names.Names;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Immutable set of setup checklists, with lookups, copy-on-write edits and the JSON form of
 * each checklist.
 */
public final class Checklists {
    public static final int SCHEMA_VERSION = 1;
    /**
     * Enforced only by fromJson, which keeps the first twelve valid items and drops the rest.
     */
    public static final int MAX_ITEMS = 12;
    /**
     * cleanText cuts to this many characters and trims again, so a result can be shorter than the
     * limit.
     */
    public static final int MAX_TEXT_LENGTH = 120;
    /** Image paths longer than this are rejected. */
    public static final int MAX_PATH_LENGTH = 1024;

    final List<Checklist> checklists;

    public Checklists(List<Checklist> checklists) {
        // The list is copied, so later changes to the caller's list do not show here; null becomes
        // an empty list.
        this.checklists = Collections.unmodifiableList(new ArrayList<>(
                checklists == null ? Collections.<Checklist>emptyList() : checklists));
    }

    public static Checklists empty() {
        return new Checklists(null);
    }

    public Checklist findBySetup(String setup) {
        if (setup == null) return null;
        for (Checklist checklist : checklists) {
            if (checklist.setup.equals(setup)) return checklist;
        }
        return null;
    }

    public Checklist findById(String id) {
        if (id == null) return null;
        for (Checklist checklist : checklists) {
            if (checklist.id.equals(id)) return checklist;
        }
        return null;
    }

    /**
     * The new checklist has no image, no items, version 0 and empty caption and market
     * environment. It is not added to this set; a caller must pass it to withChecklist to keep it.
     */
    public Checklist findOrCreate(String setup, String id) {
        Checklist existing = findBySetup(setup);
        return existing != null ? existing : new Checklist(id, setup, null, 0, null);
    }

    /** Replaces the checklist with the same id and drops any other checklist for the same setup. */
    public Checklists withChecklist(Checklist checklist) {
        List<Checklist> result = new ArrayList<>();
        boolean replaced = false;
        for (Checklist existing : checklists) {
            if (existing.id.equals(checklist.id)) {
                result.add(checklist);
                replaced = true;
            } else if (!existing.setup.equals(checklist.setup)) result.add(existing);
        }
        if (!replaced) result.add(checklist);
        return new Checklists(result);
    }

    public Checklists renameSetup(String oldSetup, String newSetup) {
        // The lookup runs before the guard below, so it also runs on calls that return this
        // unchanged.
        Checklist checklist = findBySetup(oldSetup);
        if (newSetup == null || newSetup.equals(oldSetup)) return this;
        List<String> names = new ArrayList<>();
        for (Checklist existing : checklists) names.add(existing.setup);
        // Every existing setup name is passed, including the old one. A non-null result throws,
        // even when no checklist exists for oldSetup.
        String conflict = Names.findSimilarName(names, newSetup, oldSetup,
                SetupStorage::cleanField);
        if (conflict != null) throw new NameConflictException(conflict);
        // withChecklist replaces by id, so the renamed checklist keeps its place in the list.
        return checklist == null ? this : withChecklist(checklist.withSetup(newSetup));
    }

    public Checklists withoutSetup(String setup) {
        List<Checklist> result = new ArrayList<>();
        for (Checklist checklist : checklists) if (!checklist.setup.equals(setup)) result.add(checklist);
        // Returns this instance when nothing matched, so a caller can compare by identity to
        // detect no change.
        return result.size() == checklists.size() ? this : new Checklists(result);
    }

    public List<String> toJsonList() {
        List<String> out = new ArrayList<>();
        for (Checklist checklist : checklists) out.add(toJson(checklist));
        return out;
    }

    static String toJson(Checklist c) {
        List<String> items = new ArrayList<>();
        for (ChecklistItem item : c.items) items.add(item.key + "|" + item.text);
        // Empty caption and market environment are left out; fromJson reads an absent field as
        // null, which the constructor turns back into "".
        return "{\"checklistSchema\":" + SCHEMA_VERSION + ",\"id\":" + JsonFiles.quote(c.id)
                + ",\"setup\":" + JsonFiles.quote(c.setup)
                + ",\"image\":" + JsonFiles.quote(c.image)
                + ",\"version\":" + c.version
                + ",\"items\":" + JsonFiles.toJsonArray(items)
                + (c.caption.isEmpty() ? "" : ",\"caption\":" + JsonFiles.quote(c.caption))
                + (c.marketEnvironment.isEmpty() ? "" : ",\"marketEnvironment\":" + JsonFiles.quote(c.marketEnvironment))
                + "}";
    }

    static Checklist fromJson(String value) {
        String id = JsonFiles.readStringField(value, "id");
        String setup = JsonFiles.readStringField(value, "setup");
        if (id == null || id.isEmpty() || setup == null || setup.isEmpty()) return null;
        int version;
        try {
            // String.valueOf turns a missing field into "null", which fails to parse and falls
            // back to 0; the constructor also clamps a negative version to 0.
            version = Integer.parseInt(String.valueOf(JsonFiles.readRawField(value, "version")));
        } catch (NumberFormatException ex) {
            version = 0;
        }
        List<ChecklistItem> items = new ArrayList<>();
        for (String item : JsonFiles.readStringArray(value, "items")) {
            // Split happens at the first '|'. "a|  b\tc " gives key "a" and text "b c". "|x" is
            // dropped for an empty key, and "abc" is dropped for having no separator.
            int separator = item.indexOf('|');
            String text = separator < 0 ? "" : cleanText(item.substring(separator + 1));
            if (separator > 0 && !text.isEmpty() && items.size() < MAX_ITEMS) {
                items.add(new ChecklistItem(item.substring(0, separator), text));
            }
        }
        return new Checklist(id, setup,
                validatePlaybookImage(JsonFiles.readStringField(value, "image")), version, items,
                JsonFiles.readStringField(value, "caption"),
                JsonFiles.readStringField(value, "marketEnvironment"));
    }

    /**
     * Accepts only an absolute, pre-normalized {@code .png} file directly inside a playbook
     * directory. Lexical traversal such as {@code /pictures/playbook/../../root/mine.png}
     * is rejected without filesystem access.
     */
    public static String validatePlaybookImage(String value) {
        // Examples: "/data/playbook/a.PNG" is kept, with the extension check ignoring case.
        // "/data/playbook/sub/a.png" fails because the parent is "sub", "/data/playbook/./a.png"
        // fails normalization, and a relative path fails the absolute check. The input string is
        // returned unchanged, not the normalized path.
        if (value == null || value.isEmpty() || value.length() > MAX_PATH_LENGTH) return null;
        try {
            Path path = Paths.get(value);
            Path directory = path.getParent();
            return path.isAbsolute()
                    && path.normalize().equals(path)
                    && path.getFileName() != null
                    && path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".png")
                    && directory != null
                    && directory.getFileName() != null
                    && "playbook".equals(directory.getFileName().toString()) ? value : null;
        } catch (RuntimeException ex) {
            // Covers runtime failures from Paths.get, such as InvalidPathException for an
            // unparseable string.
            return null;
        }
    }

    public static String cleanText(String value) {
        // Only carriage return, newline and tab become spaces; runs of inner spaces are kept.
        String clean = value == null ? ""
                : value.replace('\r', ' ').replace('\n', ' ').replace('\t', ' ').trim();
        return clean.length() > MAX_TEXT_LENGTH
                ? clean.substring(0, MAX_TEXT_LENGTH).trim() : clean;
    }

    /** New checklist id: the current time in base 36 followed by a random base-36 suffix. */
    public static String newId() {
        // 46656 is 36^3, so the suffix has one to three unpadded base-36 digits.
        return Long.toString(System.currentTimeMillis(), 36)
                + Integer.toString((int) (Math.random() * 46656), 36);
    }

    /**
     * Equality compares key and text, which lets withItems detect an unchanged list through
     * List.equals.
     */
    public static final class ChecklistItem {
        public final String key;
        public final String text;

        public ChecklistItem(String key, String text) {
            this.key = key;
            this.text = text;
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof ChecklistItem && ((ChecklistItem) other).key.equals(key)
                    && ((ChecklistItem) other).text.equals(text);
        }

        @Override
        public int hashCode() {
            return key.hashCode() * 31 + text.hashCode();
        }
    }

    /**
     * Immutable: caption and market environment are never null, version is never negative, and
     * items is an unmodifiable copy.
     */
    public static final class Checklist {
        public final String id;
        public final String setup;
        public final String image;
        public final String caption;
        public final String marketEnvironment;
        public final int version;
        public final List<ChecklistItem> items;

        public Checklist(String id, String setup, String image, int version, List<ChecklistItem> items) {
            this(id, setup, image, version, items, "", "");
        }

        public Checklist(String id, String setup, String image, int version, List<ChecklistItem> items,
                String caption, String marketEnvironment) {
            this.id = id;
            this.setup = setup;
            this.image = image;
            this.version = Math.max(0, version);
            this.caption = caption == null ? "" : caption;
            this.marketEnvironment = marketEnvironment == null ? "" : marketEnvironment;
            this.items = Collections.unmodifiableList(new ArrayList<>(items == null
                    ? Collections.<ChecklistItem>emptyList() : items));
        }

        public Checklist withImage(String newImage) {
            return new Checklist(id, setup, newImage, version, items, caption, marketEnvironment);
        }

        public Checklist withSetup(String newSetup) {
            return new Checklist(id, newSetup, image, version, items, caption, marketEnvironment);
        }

        /**
         * Only this with-method bumps the version, and only when the list differs element by
         * element; equal content returns this unchanged.
         */
        public Checklist withItems(List<ChecklistItem> newItems) {
            List<ChecklistItem> normalized = newItems == null ? Collections.<ChecklistItem>emptyList() : newItems;
            return normalized.equals(items) ? this
                    : new Checklist(id, setup, image, version + 1, normalized, caption, marketEnvironment);
        }

        public Checklist withCaption(String newCaption) {
            return new Checklist(id, setup, image, version, items, newCaption, marketEnvironment);
        }

        public Checklist withMarketEnvironment(String newMarketEnvironment) {
            return new Checklist(id, setup, image, version, items, caption, newMarketEnvironment);
        }

        public ChecklistItem findItem(String key) {
            for (ChecklistItem item : items) if (item.key.equals(key)) return item;
            return null;
        }

        /**
         * Ignores id, setup and version. ChecklistEdit.applyMerged uses this to accept an edit
         * made against a blank baseline of the same setup.
         */
        boolean isBlank() {
            return image == null && items.isEmpty() && caption.isEmpty() && marketEnvironment.isEmpty();
        }
    }

    /**
     * Raised when a renamed setup conflicts with another checklist's setup. The message is built
     * by {@link Names#duplicateSetupMessage}.
     */
    public static final class NameConflictException extends IllegalArgumentException {
        /**
         * The raw conflict string from Names.findSimilarName, kept for callers while the exception
         * message is the formatted text.
         */
        public final String reason;

        NameConflictException(String reason) {
            super(Names.duplicateSetupMessage(reason));
            this.reason = reason;
        }
    }

}
