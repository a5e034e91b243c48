package com.calnera.bookmap.pipper.examples;

import com.calnera.bookmap.pipper.json.JsonFiles;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

/**
 * The example category library, one JSON line per category in a local file, read and
 * written through {@link JsonFiles}. Categories are referenced by stable id.
 */
public final class CategoryStore {

    /** The starter library used while the file is missing, in display order. */
    public static final String[][] DEFAULT_CATEGORIES = {
            {"setup", "Setup"},
            {"observation", "Observation"},
            {"playbook", "Playbook"},
            {"study-later", "Study later"}
    };

    public static final int MAX_NAME_LENGTH = 40;

    /** One category line of the library file. */
    public static final class Category {
        public final String id;
        public final String name;
        public final boolean retired;

        public Category(String id, String name, boolean retired) {
            this.id = id;
            this.name = name;
            this.retired = retired;
        }

        /** The label shown in lists; retired categories are marked, never hidden. */
        public String displayLabel() {
            return retired ? name + " (retired)" : name;
        }
    }

    private final Path file;

    public CategoryStore(Path file) {
        this.file = file;
    }

    public Path getFolder() {
        return file;
    }

    /**
     * All categories in file order. A missing file yields the starter library; a present
     * file is read as is, so an emptied file stays empty.
     */
    public synchronized List<Category> readCategories() {
        List<Category> result = new ArrayList<>();
        List<String> lines = JsonFiles.readLines(file);
        // readLines gives nothing both for a missing file and an empty one. The starter library is
        // used only when the file is absent, so removing every category leaves the list empty.
        if (lines.isEmpty() && !Files.exists(file)) {
            for (String[] def : DEFAULT_CATEGORIES) result.add(new Category(def[0], def[1], false));
            return result;
        }
        for (String line : lines) {
            Category parsed = parseCategory(line);
            if (parsed != null) result.add(parsed);
        }
        return result;
    }

    /** The categories offered for new assignment: non-retired, in library order. */
    public List<Category> getActiveCategories() {
        List<Category> active = new ArrayList<>();
        for (Category category : readCategories()) {
            if (!category.retired) active.add(category);
        }
        return active;
    }

    /**
     * Each lookup rereads the whole file, so buildSavedMessage reads it once per assigned
     * category.
     */
    public Category findById(String id) {
        if (id == null) return null;
        for (Category category : readCategories()) {
            if (id.equals(category.id)) return category;
        }
        return null;
    }

    /**
     * Appends a new category, or returns the existing one when the name matches (ignore
     * case) an active category — "use existing" semantics. Returns null for an empty name
     * or on a write failure.
     */
    public synchronized Category addCategory(String rawName) {
        String name = normalizeName(rawName);
        if (name.isEmpty()) return null;
        List<Category> categories = readCategories();
        for (Category category : categories) {
            // Retired categories never match, so a name equal to a retired one creates a new
            // category beside it.
            if (!category.retired && category.name.equalsIgnoreCase(name)) return category;
        }
        // The id joins the current milliseconds with the name's hash in hex, so two different
        // names added in the same millisecond still differ.
        Category created = new Category("c" + System.currentTimeMillis() + "-" + Integer.toHexString(name.hashCode()),
                name, false);
        List<Category> updated = new ArrayList<>(categories);
        updated.add(created);
        return writeCategories(updated, created.id) ? created : null;
    }

    /** Renames one category; ids never change, so assignments follow automatically. */
    public synchronized boolean renameCategory(String id, String rawName) {
        String name = normalizeName(rawName);
        if (name.isEmpty() || id == null) return false;
        return updateCategory(id, existing -> new Category(existing.id, name, existing.retired));
    }

    /** Retires (or restores) a category. */
    public synchronized boolean setRetired(String id, boolean retired) {
        return id != null && updateCategory(id, existing ->
                new Category(existing.id, existing.name, retired));
    }

    /** Removes the first category line with the given id. */
    public synchronized boolean removeCategory(String id) {
        if (id == null) return false;
        List<Category> categories = readCategories();
        List<Category> updated = new ArrayList<>();
        boolean removed = false;
        for (Category category : categories) {
            // Only the first line with this id is removed; later duplicates stay.
            if (!removed && category.id.equals(id)) {
                removed = true;
                continue;
            }
            updated.add(category);
        }
        return removed && writeCategories(updated, id);
    }

    private boolean updateCategory(String id, UnaryOperator<Category> operator) {
        List<Category> categories = readCategories();
        List<Category> updated = new ArrayList<>();
        boolean found = false;
        for (Category category : categories) {
            if (!found && category.id.equals(id)) {
                updated.add(operator.apply(category));
                found = true;
            } else {
                updated.add(category);
            }
        }
        return found && writeCategories(updated, id);
    }

    /** Full rewrite of the category file. */
    private boolean writeCategories(List<Category> categories, String changedId) {
        List<String> lines = new ArrayList<>();
        for (Category category : categories) lines.add(toJson(category));
        // Keep the existing file's unparsable lines rather than dropping them.
        for (String line : JsonFiles.readLines(file)) {
            if (parseCategory(line) == null) lines.add(line);
        }
        return JsonFiles.writeLines(file, lines, "example-categories");
    }

    /** Trims and caps a user-entered name, joining line breaks and tabs into single spaces. */
    static String normalizeName(String raw) {
        String name = raw == null ? "" : raw.replaceAll("[\\r\\n\\t]+", " ").trim();
        // The text is cut to 40 characters and then trimmed again, so a space at the cut leaves 39
        // or fewer.
        if (name.length() > MAX_NAME_LENGTH) name = name.substring(0, MAX_NAME_LENGTH).trim();
        return name;
    }

    static String toJson(Category c) {
        return "{\"id\":" + JsonFiles.quote(c.id)
                + ",\"name\":" + JsonFiles.quote(c.name)
                + ",\"retired\":" + c.retired + "}";
    }

    static Category parseCategory(String raw) {
        String id = JsonFiles.readStringField(raw, "id");
        String name = JsonFiles.readStringField(raw, "name");
        // An empty name is accepted here, although addCategory and renameCategory never write one.
        if (id == null || id.isEmpty() || name == null) return null;
        // Retired only when the raw field is exactly true; a missing or other value means active.
        return new Category(id, name, "true".equals(JsonFiles.readRawField(raw, "retired")));
    }
}
