/*
 * Stand-in for Modonomicon's load error record (com.klikli_dev.modonomicon.book.error.BookErrorManager):
 * the errors found while loading each book, by book id.
 */
package com.klikli_dev.modonomicon.book.error;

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
}
