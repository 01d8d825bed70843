/*
 * Stand-in for Modonomicon's load error record (com.klikli_dev.modonomicon.book.error.BookErrorManager):
 * the errors found while loading each book (and each multiblock), by its id.
 */
package com.klikli_dev.modonomicon.book.error;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.Identifier;

public class BookErrorManager {

    private static final BookErrorManager INSTANCE = new BookErrorManager();

    private final Map<Identifier, List<String>> errors = new LinkedHashMap<>();

    public static BookErrorManager get() {
        return INSTANCE;
    }

    public boolean hasErrors(Identifier book) {
        return !getErrors(book).isEmpty();
    }

    public List<String> getErrors(Identifier book) {
        return errors.getOrDefault(book, List.of());
    }

    /** Records an error found while loading the book (or multiblock) of this id. */
    public void error(Identifier book, String message) {
        errors.computeIfAbsent(book, id -> new ArrayList<>()).add(message);
    }

    /** Forgets every error, before the data is read anew. */
    public void clear() {
        errors.clear();
    }
}
