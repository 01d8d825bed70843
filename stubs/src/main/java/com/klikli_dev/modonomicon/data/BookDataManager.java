/*
 * Stand-in for Modonomicon's book store (com.klikli_dev.modonomicon.data.BookDataManager): the
 * books read from data/<ns>/modonomicon/books/<book>/ on the classpath, by id. Loading reads the
 * multiblocks first (pages show them), then each book's book.json, its categories and its entries,
 * and records what it finds wrong in BookErrorManager.
 */
package com.klikli_dev.modonomicon.data;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.klikli_dev.modonomicon.book.Book;
import com.klikli_dev.modonomicon.book.BookCategory;
import com.klikli_dev.modonomicon.book.entries.BookContentEntry;
import com.klikli_dev.modonomicon.book.error.BookErrorManager;

import java.net.URL;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

import standin.DataFiles;

public class BookDataManager {

    private static final BookDataManager INSTANCE = new BookDataManager();

    /** The fields every category file must have. */
    private static final List<String> CATEGORY_FIELDS = List.of("name", "icon");
    /** The fields every entry file must have: "x" and "y" place it on its category's page. */
    private static final List<String> ENTRY_FIELDS = List.of("category", "name", "icon", "x", "y");
    /**
     * The page types the stand-in reads, each with the field naming what the page shows (a
     * multiblock or an entity type), or null for a page of text alone.
     */
    private static final Map<String, @Nullable String> PAGE_TYPES = new LinkedHashMap<>();

    static {
        PAGE_TYPES.put("modonomicon:text", null);
        PAGE_TYPES.put("modonomicon:multiblock", "multiblock_id");
        PAGE_TYPES.put("modonomicon:entity", "entity_id");
    }

    private final Map<Identifier, Book> books = new LinkedHashMap<>();

    public static BookDataManager get() {
        return INSTANCE;
    }

    public @Nullable Book getBook(Identifier id) {
        return books.get(id);
    }

    /**
     * Reads every book anew, after the multiblocks. A book is a directory holding book.json, its id
     * the namespace and the directory's name. Its categories come from categories/<id>.json, in
     * the order of their "sort_number", and its entries from entries/<category>/<id>.json, each
     * filed under the category its "category" field names. Every error (a file that cannot be read,
     * a missing field, a category, entry, page type, multiblock, item or entity type that is not
     * known) is recorded in BookErrorManager under the book's id; the book keeps what could be read.
     */
    public void load() {
        books.clear();
        BookErrorManager.get().clear();
        MultiblockDataManager.get().load();
        Map<Identifier, URL> files = DataFiles.list("modonomicon/books");
        for (Identifier file : files.keySet()) {
            String[] path = file.getPath().split("/");
            if (path.length == 2 && path[1].equals("book")) {
                Identifier id = Identifier.fromNamespaceAndPath(file.getNamespace(), path[0]);
                books.put(id, new BookReader(id, files).read());
            }
        }
    }

    /** Reads one book's files and records its errors. */
    private static final class BookReader {

        private final Identifier id;
        private final Map<Identifier, URL> files;
        private final Book book = new Book();
        /** Each entry filed so far, with the data its pages and parents are read from. */
        private final Map<Identifier, Filed> entries = new LinkedHashMap<>();

        private record Filed(BookContentEntry entry, JsonObject json) {
        }

        BookReader(Identifier id, Map<Identifier, URL> files) {
            this.id = id;
            this.files = files;
        }

        Book read() {
            JsonObject json = parse(id.withPath(id.getPath() + "/book"));
            if (json != null && !json.has("name")) error("book.json has no name");
            readCategories();
            for (Map.Entry<Identifier, JsonObject> e : under("entries").entrySet()) {
                if (!hasFields(e.getKey(), e.getValue(), ENTRY_FIELDS)) continue;
                checkItem(e.getKey(), e.getValue().get("icon").getAsString());
                Identifier category = Identifier.parse(e.getValue().get("category").getAsString());
                BookCategory chapter = book.getCategories().get(category);
                if (chapter == null) {
                    error("entry " + e.getKey() + " names an unknown category " + category);
                    continue;
                }
                BookContentEntry entry = new BookContentEntry();
                chapter.getEntries().put(e.getKey(), entry);
                entries.put(e.getKey(), new Filed(entry, e.getValue()));
            }
            // References between entries are checked once every entry is known.
            entries.forEach((entryId, filed) -> checkEntry(entryId, filed.json(), filed.entry()));
            return book;
        }

        private void readCategories() {
            List<Map.Entry<Identifier, JsonObject>> categories = new ArrayList<>(under("categories").entrySet());
            categories.removeIf(e -> !hasFields(e.getKey(), e.getValue(), CATEGORY_FIELDS));
            categories.sort(Comparator.comparingInt(e -> e.getValue().has("sort_number")
                    ? e.getValue().get("sort_number").getAsInt() : 0));
            for (Map.Entry<Identifier, JsonObject> e : categories) {
                checkItem(e.getKey(), e.getValue().get("icon").getAsString());
                book.getCategories().put(e.getKey(), new BookCategory());
            }
        }

        /** Checks an entry's parents and pages, and files its pages. */
        private void checkEntry(Identifier entryId, JsonObject json, BookContentEntry entry) {
            if (json.has("parents")) {
                for (JsonElement parent : json.getAsJsonArray("parents")) {
                    Identifier parentId = Identifier.parse(parent.getAsJsonObject().get("entry").getAsString());
                    if (!entries.containsKey(parentId)) {
                        error("entry " + entryId + " names an unknown parent entry " + parentId);
                    }
                }
            }
            if (!json.has("pages")) return;
            for (JsonElement element : json.getAsJsonArray("pages")) {
                JsonObject page = element.getAsJsonObject();
                String type = page.has("type") ? page.get("type").getAsString() : "";
                if (!PAGE_TYPES.containsKey(type)) {
                    error("entry " + entryId + " has a page of unknown type " + type);
                    continue;
                }
                String shows = PAGE_TYPES.get(type);
                if (shows != null && !page.has(shows)) {
                    error("entry " + entryId + " has a " + type + " page without " + shows);
                } else if ("multiblock_id".equals(shows)) {
                    Identifier multiblock = Identifier.parse(page.get(shows).getAsString());
                    if (MultiblockDataManager.get().getMultiblock(multiblock) == null) {
                        error("entry " + entryId + " shows an unknown multiblock " + multiblock);
                    }
                } else if ("entity_id".equals(shows)) {
                    Identifier entityType = Identifier.parse(page.get(shows).getAsString());
                    if (RegistryAccess.GAME.lookupOrThrow(Registries.ENTITY_TYPE).getValue(entityType) == null) {
                        error("entry " + entryId + " shows an unknown entity type " + entityType);
                    }
                }
                entry.getPages().add(page);
            }
        }

        /** The book's files under the directory, by id (namespace and path below the directory). */
        private Map<Identifier, JsonObject> under(String dir) {
            String prefix = id.getPath() + "/" + dir + "/";
            Map<Identifier, JsonObject> found = new LinkedHashMap<>();
            for (Identifier file : files.keySet()) {
                if (!file.getNamespace().equals(id.getNamespace()) || !file.getPath().startsWith(prefix)) continue;
                JsonObject json = parse(file);
                if (json != null) found.put(file.withPath(file.getPath().substring(prefix.length())), json);
            }
            return found;
        }

        private @Nullable JsonObject parse(Identifier file) {
            URL url = files.get(file);
            if (url == null) {
                error("no file " + file);
                return null;
            }
            try {
                return DataFiles.read(url).getAsJsonObject();
            } catch (RuntimeException e) {
                error("cannot read " + file + ": " + e.getMessage());
                return null;
            }
        }

        private boolean hasFields(Identifier file, JsonObject json, List<String> fields) {
            boolean all = true;
            for (String field : fields) {
                if (!json.has(field)) {
                    error(file + " has no " + field);
                    all = false;
                }
            }
            return all;
        }

        private void checkItem(Identifier file, String item) {
            Registry<?> items = RegistryAccess.GAME.lookupOrThrow(Registries.ITEM);
            if (items.getValue(Identifier.parse(item)) == null) error(file + " names an unknown item " + item);
        }

        private void error(String message) {
            BookErrorManager.get().error(id, message);
        }
    }
}
